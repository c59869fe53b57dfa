/*
 * Static validation helpers check a field value against one rule each. They return true when the
 * value passes; otherwise they log a warning tagged with the class name, naming the field, the
 * value and the rule, and return false. Callers can combine the boolean results themselves,
 * because a failed check never throws.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

class Contract {

    private static final String TAG = Contract.class.getSimpleName();

    static boolean checkInRange(String fieldName, long value, long min, long max) {
        if (value < min || max < value) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " not in range " + min + ":" + max);
            return false;
        }
        return true;
    }

    static boolean checkUIntApplicable(String fieldName, long value) {
        // Accepts -1 through 4294967294 inclusive, so 4294967295 and -2 both fail.
        if (value < (long) -1 || 4294967294L < value) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " can't be converted to unsigned integer");
            return false;
        }
        return true;
    }

    static boolean checkPositive(String fieldName, long value) {
        // Zero passes here, because only values below 0 fail.
        if (value < 0) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " not positive");
            return false;
        }
        return true;
    }

    static boolean checkNegative(String fieldName, long value) {
        if (value >= 0) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " not negative");
            return false;
        }
        return true;
    }

    static boolean checkNotEmpty(String fieldName, String value) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one fails.
        if (TextUtils.isEmpty(value)) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " is empty");
            return false;
        }
        return true;
    }

    static boolean checkIsNull(String fieldName, Object value) {
        if (value != null) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " not null");
            return false;
        }
        return true;
    }

    static boolean checkNotNull(String fieldName, Object value) {
        if (value == null) {
            Log.w(TAG, "validation fail: " + fieldName + " is null");
            return false;
        }
        return true;
    }

    static boolean checkNot(String fieldName, long value, long forbidden) {
        if (value == forbidden) {
            Log.w(TAG, "validation fail: " + fieldName + "=" + value + " is " + forbidden);
            return false;
        }
        return true;
    }

    /**
     * A null map passes. Each key must match some enum constant, either by string form or by
     * getValue, and the first unmatched key fails the whole map.
     */
    static boolean genericAttributesKeysValidated(final Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        if (genericAttributes != null) {
            for(Map.Entry<Monitor.GenericAttributeKey, String> entry : genericAttributes.entrySet()){
                boolean keyIsValid = false;
                for(Monitor.GenericAttributeKey key : Monitor.GenericAttributeKey.values()){
                    try {
                        // The string comparison runs first. If it fails, the getValue comparison
                        // is tried.
                        if(String.valueOf(key).equals(String.valueOf(entry.getKey())) ||
                                entry.getKey().getValue()==key.getValue()){
                            keyIsValid = true;
                            break;
                        }
                    }
                    catch (Exception e){
                        // A null key makes getValue throw. That exception is caught and the next
                        // constant is tried, so a bad key fails validation instead of propagating.
                        continue;
                    }
                }
                if(!keyIsValid){
                    Log.w(TAG, "validation fail: genericAttributes key(s) not valid");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the same -1 to 4294967294 range as checkUIntApplicable, but logs nothing on failure.
     * Both width and height must pass.
     */
    static boolean playbackResolutionValidated(long width, long height) {
        boolean widthValidated = (width >= (long) -1 && width <= 4294967294L);
        boolean heightValidated = (height >= (long) -1 && height <= 4294967294L);
        return widthValidated && heightValidated;
    }


}
