/*
 * Collects device facts into a DeviceInfo and builds the crash report JSON. The report is a "base"
 * object taken from the serialized DeviceInfo, with keys from the extra_log preference laid over
 * it, plus an items array holding one crash entry. Root status is worked out once, when the nested
 * Root class is first loaded. It checks fixed su paths, runs "which su", and tries to start su.
 */
package com.zalrevio.fastlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.bean.ReportInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {

    private DataProvider() {
    }

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        // The first read of Root.ON runs its static initializer, which can start processes and
        // wait for su to exit.
        info.setIsRoot(Root.ON ? 1 : 0);
        info.setCpu(Utils.getCpu());
        info.setChannel(SystemHelper.getChannel(context));
        info.setApplicationId(context.getPackageName());
        info.setVersion(SystemHelper.getVersionName(context));
        // Orientations other than landscape and portrait leave the field unset.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            info.setOrientation("landscape");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            info.setOrientation("portrait");
        }
        info.setNetwork(Utils.getNetwork(context));
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != activityManager) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Bytes to MiB with integer division: 1610612736 bytes gives 1536.
            info.setAvailableRam(memoryInfo.availMem / 1024 / 1024);
        }
        // Free external storage is measured only when the storage is mounted; otherwise
        // availableRom keeps its default.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long availCount = sf.getAvailableBlocksLong();
            // Available blocks times block size, in MiB: 1000000 blocks of 4096 bytes give
            // 4096000000 / 1048576 = 3906.
            info.setAvailableRom(availCount * blockSize / 1024 / 1024);
        }
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        // The id is stored in preferences, so repeated calls return the same value until it is
        // cleared.
        info.setDeviceId(DeviceIdentifier.getDeviceId(context));
        return info;
    }

    public static JSONObject getReportInfo(Context context, DeviceInfo info, CrashInfo crashInfo) {
        ReportInfo report = new ReportInfo(info);
        report.setCrashInfo(crashInfo);
        JSONObject result = null;
        JSONObject baseObject = null;
        // If a JSONException is thrown after result is created, the partly filled result is still
        // returned. If it is thrown at the DeviceInfo parse, baseObject stays null.
        try {
            result = new JSONObject();
            baseObject = new JSONObject(GsonInit.toJson(info));
            result.put("base", baseObject);
            JSONObject crashObject = new JSONObject();
            crashObject.put("e", "crash");
            crashObject.put("t", crashInfo.getCapturedTime());
            JSONObject gObject = new JSONObject(GsonInit.toJson(crashInfo));
            gObject.put("appName", Utils.getAppName(context));
            // plugins is stored as a JSON string. It is parsed into an object, an empty value
            // becomes {}, and invalid JSON throws, so "items" is never added.
            if (TextUtils.isEmpty(crashInfo.getPlugins())) {
                gObject.put("plugins", new JSONObject());
            } else {
                gObject.put("plugins", new JSONObject(crashInfo.getPlugins()));
            }
            crashObject.put("g", gObject);
            JSONArray itemsArray = new JSONArray();
            itemsArray.put(0, crashObject);
            result.put("items", itemsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //替换base内的参数
        SharedPreferences spf = PrefsMgr.get(context);
        String jsonStr = spf.getString("extra_log", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject extraLog = new JSONObject(jsonStr);
                Iterator<String> keys = extraLog.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null && baseObject != null) {
                        baseObject.put(key, extraLog.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 判断设备是否 root
     */
    public static class Root {

        /**
         * The probes short-circuit, so the first one that reports root skips the later, slower
         * ones.
         */
        static final boolean ON = checkRootFile().exists() || checkSuFile() || checkRootExecutable();

        /**
         * Returns the first su path that exists. If none exists, it returns the File for the last
         * path, whose exists() is false.
         */
        private static File checkRootFile() {
            String[] suPaths = {
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"};
            File file = null;
            for (String path : suPaths) {
                file = new File(path);
                if (file.exists()) {
                    return file;
                }
            }
            return file;
        }

        private static boolean checkSuFile() {
            Process process = null;
            boolean result;
            try {
                // Any output line from which counts as root. Any exception, such as which being
                // absent, gives false.
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    result = in.readLine() != null;
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
            return result;
        }

        private static boolean checkRootExecutable() {
            Process process = null;
            try {
                // su is absent on most devices, so exec throws and the method returns false.
                // Otherwise, sending "exit" and getting exit code 0 counts as root, and waitFor
                // blocks until the su process ends.
                process = Runtime.getRuntime().exec("su");
                try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
                    os.writeBytes("exit\n");
                    os.flush();
                }
                int exitValue = process.waitFor();
                return exitValue == 0;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
                return false;
            } finally {
                if (null != process) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        private Root() {
        }
    }

}
