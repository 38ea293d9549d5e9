/*
 * Reports an emulator as soon as any one of the build-property checks matches; only the last check
 * needs two properties, brand and device, to match together.
 */
package com.obtavan.cirrentsdk;

import android.os.Build;

/**
 * Tells an Android emulator from a phone by the build properties that emulator images report.
 */
public class EmulatorChacker {

    public static boolean isEmulator() {
        // All matches are case-sensitive, and the checks run in order, stopping at the first one
        // that is true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
