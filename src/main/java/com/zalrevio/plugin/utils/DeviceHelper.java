/*
 * Static probes of the device: available and total RAM from ActivityManager, available and total
 * bytes of the external storage volume from StatFs, the preferred ABI, and a root guess based on
 * where an su binary is found.
 */
package com.zalrevio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.File;

/**
 * 设备信息：内存、存储、CPU类型、是否root
 */
public class DeviceHelper {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su"};

    /**
     * @return first为可用内存，second为总内存，单位字节
     */
    public static Pair<Long, Long> getMemoryPair(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Both values come from the same snapshot filled by getMemoryInfo.
        return new Pair<>(info.availMem, info.totalMem);
    }

    /**
     * @return first为外部存储可用空间，second为总空间，单位字节
     */
    public static Pair<Long, Long> getStoragePair() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return new Pair<>(statFs.getAvailableBytes(), statFs.getTotalBytes());
    }

    public static String getCpuType() {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI, such as
        // arm64-v8a, and an empty list gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * 存在su文件即认为已root
     */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            // The loop stops at the first path that exists; a device with su elsewhere reads as
            // not rooted.
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
