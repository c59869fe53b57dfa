package com.vallenex.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ItvScreenType;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LayoutUtils {
    private static DisplayMetrics mDisplayMetrics;
    private static int widthPixels, heightPixels;

    private static boolean landscape;
    private static boolean touchScreen;
    private static boolean portrait;

    public static ItvScreenType deviceType;

    /**
     * Must run before getScreenWidth, getScreenHeight, isTablet and the other getters. Until then
     * those use default field values or a null metrics object.
     */
    public static void initialize(Context context, DisplayMetrics metrics, boolean isTablet, ItvScreenType deviceType) {
        mDisplayMetrics = metrics;
        widthPixels = mDisplayMetrics.widthPixels;
        heightPixels = mDisplayMetrics.heightPixels;

        // Orientation is taken from the tablet flag alone: tablets count as landscape and
        // everything else as portrait.
        landscape = isTablet;
        portrait = !landscape;

        // An explicit deviceType wins. Otherwise the type is derived from isTablet.
        if(deviceType != null) {
            LayoutUtils.deviceType = deviceType;
        } else {
            if (isTablet) {
                LayoutUtils.deviceType = ItvScreenType.ANDROID_TABLET;
            } else {
                LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
            }
        }

        // Devices without a touchscreen report isStb() as true.
        touchScreen = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        // The default image orientation follows the same tablet flag as the layout.
        ImageRequest.setDefaultOrientation(isTablet ?
                        ImageRequest.DeviceOrientation.HORIZONTALDEVICE :
                        ImageRequest.DeviceOrientation.VERTICALDEVICE
        );
    }

    public static DisplayMetrics getMetrics() {
        // Lazily falls back to app resources, then to empty metrics, so dpToPixels works before
        // initialize().
        if (mDisplayMetrics == null) {
            if (ItvFusionApp.getInstance() != null) {
                mDisplayMetrics = ItvFusionApp.getInstance().getResources().getDisplayMetrics();
            } else {
                mDisplayMetrics = new DisplayMetrics();
            }
        }
        return mDisplayMetrics;
    }

    public static int dpToPixels(int dp) {
        // Truncates toward zero. For example, 3 dp at density 1.5 gives 4 px.
        return (int) (dp * getMetrics().density);
    }

    public static int getScreenWidth(){
        if(isTablet()){
            // Tablets report the longer side as width and phones the shorter side, whatever the
            // current rotation.
            return Math.max(widthPixels, heightPixels);
        } else {
            return Math.min(widthPixels, heightPixels);
        }
    }

    public static int getScreenHeight(){
        // Reads mDisplayMetrics directly, so this throws if initialize() has not run.
        return mDisplayMetrics.heightPixels;
    }

    public static int getFullscreenHeight(){
        return Math.min(heightPixels, widthPixels);
    }

    public static boolean isTablet() {
        return landscape;
    }

    public static boolean isPhone() {
        return portrait;
    }

    public static boolean isStb() {
        return !touchScreen;
    }

    public static boolean isMobile() {
        return deviceType == ItvScreenType.ANDROID_PHONE || deviceType == ItvScreenType.ANDROID_TABLET;
    }

    private static byte[] getResourceValues(Context context, int key){
        byte[] fabValues = new byte[32];
        int[] res = context.getResources().getIntArray(R.array.dimensions);

        // Only indices 0 to 30 are filled. Index 31 stays 0, and the 32-byte result is used as an
        // AES key.
        for (int i = 0;i < 31;i++) {
            fabValues[i] = (byte) res[i];
            fabValues[i] = (byte) ((fabValues[i] - 128) ^ (byte) ((i * key) % 256 - 128));
        }
        return fabValues;
    }

    private static byte[] deserialize(boolean[] bits){
        // Packs each group of 8 flags into one byte. Index i+7 is the sign flag, and the other
        // flags are read from highest to lowest.
        byte[] decompressedBytes = new byte[bits.length / 8];
        for (int i = 0; i < bits.length; i += 8){
            byte sign = (byte) (bits[i + 7] ? -1 : 1);
            String bytesValues = "";
            for (int j = 7; j >= 0; j--) {
                if (j == 7) {
                    bytesValues += "0";
                } else {
                    bytesValues += (sign == 1) ? (bits[i + j] ? 1 : 0) : (!bits[i + j] ? 1 : 0);
                }
            }
            // A negative group's magnitude bits were inverted, so adding -1 after negation
            // restores the value.
            byte number = (byte) (sign * Byte.valueOf(bytesValues, 2));
            if(sign == -1) number += sign;
            decompressedBytes[i/8] = number;
        }
        return decompressedBytes;
    }

    private static String reLayout(byte[] glideAttempt, byte[] fiat) throws Exception{
        SecretKeySpec m = new SecretKeySpec(fiat, "AES");
        // Plain "AES" uses the provider's default mode and padding, so encryption must use the
        // same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, m);
        byte[] decodedBytes = cipher.doFinal(glideAttempt);
        return new String(decodedBytes);
    }

    /**
     * Returns null on any decryption failure. A stream that cannot be decoded gives a null bitmap,
     * and getWidth then throws.
     */
    public static String getFromStream(Context context, InputStream input, int key) {
        Bitmap bitmap = BitmapFactory.decodeStream(input);

        try {
            input.close();
        } catch (IOException e) {}

        int width = bitmap.getWidth();

        // Collect the lowest bit of each color channel
        boolean[] bits = new boolean[512];
        int j = 0;
        // 171 pixels give 513 bits. The last write overflows the 512-slot array and is ignored by
        // the catch.
        for (int i = 0; i < 171; i++) {
            // Pixels are read row by row from the top-left corner.
            int pixel = bitmap.getPixel(i % width, i / width);
            int red = Color.red(pixel);
            int blue = Color.blue(pixel);
            int green = Color.green(pixel);
            try {
                bits[j] = (red & 1) == 1;
                bits[j + 1] = (green & 1) == 1;
                bits[j + 2] = (blue & 1) == 1;
            } catch (IndexOutOfBoundsException ignored) {}
            j += 3;
        }

        byte[] glide = deserialize(bits);

        try {
            return reLayout(glide, getResourceValues(context, key));
        } catch (Exception e) {
            return null;
        }
    }
}
