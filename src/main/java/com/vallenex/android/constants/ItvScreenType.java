/*
 * Maps each device type string to the screen device class that represents it, and creates devices
 * of that class by reflection. findByType turns an incoming type name into a constant. instantiate
 * then builds a device and sets its identifier, name and communicator class.
 */
package com.vallenex.android.constants;

import com.vallenex.android.multiscreen.AbsMseCommunicator;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidStationaryDevice;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvDummyDevice;
import com.vallenex.android.multiscreen.ItvIpadDevice;
import com.vallenex.android.multiscreen.ItvIphoneDevice;
import com.vallenex.android.multiscreen.ItvPcDevice;
import com.vallenex.android.multiscreen.ItvPhoneDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvStbDevice;
import com.vallenex.android.multiscreen.ItvTabDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

import java.util.Locale;

public enum ItvScreenType {
    STB(ItvStbDevice.class, "STB"),
    IPAD(ItvIpadDevice.class, "IPAD"),
    IPHONE(ItvIphoneDevice.class, "IPHONE"),
    ANDROID_TABLET(ItvAndroidTabDevice.class, "ANDROID_TABLET"),
    ANDROID_PHONE(ItvAndroidPhoneDevice.class, "ANDROID_PHONE"),
    ANDROID_STATIONARY(ItvAndroidStationaryDevice.class, "ANDROID_STATIONARY"),
    ANDROID_STB(ItvAndroidStbDevice.class, "ANDROID_STB"),
    PC(ItvPcDevice.class, "PC"),
    DUMMY(ItvDummyDevice.class, "DUMMY"),
    TABLET(ItvTabDevice.class, "TABLET"),
    PHONE(ItvPhoneDevice.class, "PHONE");

    private static final String TAG = ItvScreenType.class.getSimpleName();

    private final Class<?> deviceClass;
    /**
     * Each constant's string equals its constant name, so findByType's uppercase match works for
     * every constant.
     */
    private final String typeString;

    ItvScreenType(Class<?> deviceClass, String typeString) {
        this.deviceClass = deviceClass;
        this.typeString = typeString;
    }

    public ItvScreenDevice instantiate(Object identifier, String name, Class<? extends AbsMseCommunicator> communicatorClass) {
        ItvScreenDevice instance = null;
        try {
            // Needs a no-argument constructor on the device class; if construction fails the error
            // is logged and null is returned, so callers must check for null.
            instance = (ItvScreenDevice) deviceClass.newInstance();
            instance.setIdentifier(identifier);
            instance.setName(name);
            instance.setCommunicator(communicatorClass);
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, e.toString());
        }
        return instance;
    }

    public String getTypeString() {
        return typeString;
    }

    public static ItvScreenType findByType(String type) throws UnknownScreenTypeException {
        // Uppercasing with a fixed locale keeps the match independent of the device language, so
        // "android_phone" becomes "ANDROID_PHONE" and finds ANDROID_PHONE; a null type throws
        // NullPointerException here.
        String upType = type.toUpperCase(Locale.US);
        for (ItvScreenType screenType : values()) {
            if (screenType.getTypeString().equals(upType)) {
                return screenType;
            }
        }
        ItvLog.e(TAG, "Unknown device type " + upType);
        // Unknown names are not mapped to a fallback such as DUMMY; the caller gets the checked
        // exception.
        throw new UnknownScreenTypeException(upType);
    }
}
