// Stand-in for the AntiFake library's EmulatorDetectUtil: answers from what the device reports in Build.
package com.snail.antifake.jni;

import android.content.Context;
import android.os.Build;

public class EmulatorDetectUtil {

    /** True when the build values are those of an emulator image (generic, goldfish, ranchu, sdk). */
    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk");
    }
}
