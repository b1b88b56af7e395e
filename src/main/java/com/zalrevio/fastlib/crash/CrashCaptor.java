/*
 * Sets up xCrash to record Java and native crashes, then turns each crash file left from earlier
 * runs into a JSON report. At a crash, a callback writes the recent plugin calls from
 * PluginExecLogHelper next to the crash file. On the next init, a background thread parses each
 * file together with that record into a CrashInfo and writes it to a new crash file. It then
 * deletes the original and uploads the report if crash logging is enabled.
 */
package com.zalrevio.fastlib.crash;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.bean.PluginExecuteLog;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

public class CrashCaptor {

    /**
     * Appended to an xCrash log path to name the file that holds the serialized plugin call list
     * for that crash; the callbacks write it and reportCrashThenDelete reads it back.
     */
    private static final String EXEC_LOG_SUFFIX = ".execLog";

    private CrashCaptor() {}

    public static void init(final Application application) {
        XCrash.init(
                application,
                new XCrash.InitParameters()
                        .setAppVersion(SystemHelper.getVersionName(application))
                        .setJavaRethrow(true)
                        .setJavaLogCountMax(15)
                        .setJavaDumpAllThreadsWhiteList(new String[]{"^main$", "^Binder:.*", ".*Finalizer.*"})
                        .setJavaDumpAllThreadsCountMax(5)
                        .setJavaCallback(
                                (logPath, emergency) -> {
                                    try (ObjectOutputStream oos = new ObjectOutputStream(
                                            new FileOutputStream(logPath + EXEC_LOG_SUFFIX))) {
                                        // Holding the helper's monitor, the same lock its add
                                        // method takes, keeps the list from changing while it is
                                        // serialized.
                                        synchronized (PluginExecLogHelper.getInstance()) {
                                            oos.writeObject(PluginExecLogHelper.getInstance().getLogs());
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                })
                        .setNativeRethrow(true)
                        .setNativeLogCountMax(20)
                        .setNativeDumpAllThreadsWhiteList(new String[]{"^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"})
                        .setNativeDumpAllThreadsCountMax(5)
                        .setNativeCallback(
                                (logPath, emergency) -> {
                                    try (ObjectOutputStream oos = new ObjectOutputStream(
                                            new FileOutputStream(logPath + EXEC_LOG_SUFFIX))) {
                                        synchronized (PluginExecLogHelper.getInstance()) {
                                            oos.writeObject(PluginExecLogHelper.getInstance().getLogs());
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                })
                        .disableAnrCrashHandler()
                        .setAnrCheckProcessState(false)
                        .setAnrRethrow(true)
                        .setAnrLogCountMax(15)
                        .setPlaceholderCountMax(3)
                        .setPlaceholderSizeKb(256)
                        .setLogFileMaintainDelayMs(1000));

        // Files are processed off the calling thread. A failure is caught for each file
        // separately, so one bad crash file does not stop the rest and stays on disk for a later
        // start.
        new Thread() {

            @Override
            public void run() {
                File[] tombstones = TombstoneManager.getAllTombstones();
                for (File tombstone : tombstones) {
                    try {
                        reportCrashThenDelete(application, tombstone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @SuppressWarnings("unchecked")
    private static void reportCrashThenDelete(Context context, File file) throws Exception {
        CrashInfo crashInfo = new CrashInfo();
        crashInfo.setPlugins(Utils.getPluginsInfo(context));
        // A missing or unreadable companion file only leaves the plugin call list unset. A
        // ClassNotFoundException from readObject is not caught here and aborts this report.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file.getAbsolutePath() + EXEC_LOG_SUFFIX))) {
            Object object = ois.readObject();
            crashInfo.setPluginExecuteLogs((List<PluginExecuteLog>) object);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> report = TombstoneParser.parse(file.getAbsolutePath(), null);
        report.remove("stack");
        report.remove("memory map");
        report.remove("memory near");

        // Crash time is parsed with this pattern. Text it cannot match throws, and the tombstone
        // is kept; a missing time falls back to the current time.
        String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.US);

        String crashTimeString = report.get("Crash time");
        String exceptionTypeString = report.get("Crash type");
        String javaStacktraceString = report.get("java stacktrace");
        String abortMessage = report.get("Abort message");

        long crashTime = crashTimeString == null
                ? System.currentTimeMillis()
                : dateFormat.parse(crashTimeString).getTime();

        crashInfo.setCapturedTime(String.valueOf(crashTime));
        crashInfo.setExceptionType(exceptionTypeString);
        crashInfo.setReport(report);
        crashInfo.setBuildNumber(Utils.getVersionCode(context));
        // The reason comes from the first source present: the Java stack trace, then the abort
        // message, then a sentence built from type and time. For "java.lang.IllegalStateException:
        // boom\n\tat a.b(C.java:1)" the reason is "java.lang.IllegalStateException: boom", and
        // both lines become trace frames.
        if (javaStacktraceString != null) {
            String[] lines = javaStacktraceString.split("\n");
            // A stack trace made only of newlines splits into an empty array, so neither reason
            // nor frames are set.
            if (lines.length > 0) {
                crashInfo.setExceptionReason(lines[0].trim());
                crashInfo.setTraceFrames(Arrays.asList(lines));
            }
        } else if (abortMessage != null) {
            crashInfo.setExceptionReason(abortMessage);
        } else {
            crashInfo.setExceptionReason(
                    String.format(
                            "%s occurred at %s",
                            exceptionTypeString,
                            crashTimeString));
        }

        DeviceInfo deviceInfo = DataProvider.getDeviceInfo(context);
        JSONObject reportInfo = DataProvider.getReportInfo(context, deviceInfo, crashInfo);
        File newFile = FileMgr.createCrashFile(context);
        // The tombstone is deleted only after its report is written, so a failed write leaves it
        // to be processed again on a later start. The report file is still written when crash
        // logging is off; it is just not uploaded.
        try (FileWriter writer = new FileWriter(newFile)) {
            writer.write(reportInfo.toString());
            writer.flush();

            TombstoneManager.deleteTombstone(file);
            if (PrefsMgr.isOpenCrashLog(context)) {
                UploadMgr.execute(context, PrefsMgr.CaptureType.CRASH, newFile);
            }
        }
    }
}
