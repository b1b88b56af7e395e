package com.zalrevio.fastlib.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The log files under the app's files dir: fast_log/crash (reports), fast_log/event (event and
 * ANR logs), fast_log/record (one file per record filename) and fast_log/zip (event_* and
 * record_* zips waiting for upload, renamed *retry_count_N.zip after a failure).
 */
public class FileMgr {

    /**
     * Names of the files handed to an upload that has not finished; the getters below leave them
     * out, so a second upload run does not send them again. UploadMgr removes each name when its
     * request finishes.
     */
    public static final CopyOnWriteArrayList<String> upZipFilesCopyOnWriteList = new CopyOnWriteArrayList<>();

    // Keeps names made in the same millisecond apart.
    private static final AtomicInteger COUNT = new AtomicInteger();

    private FileMgr() {
    }

    public static File createCrashFile(Context context) {
        return newFile(context, "crash", "crash_", ".json");
    }

    public static File createEventFile(Context context) {
        return newFile(context, "event", "event_", ".log");
    }

    public static File createRecordFile(Context context, String filename) {
        return new File(dir(context, "record"), filename);
    }

    public static File createEventZipFile(Context context) {
        return newFile(context, "zip", "event_", ".zip");
    }

    public static File createRecordZipFile(Context context) {
        return newFile(context, "zip", "record_", ".zip");
    }

    public static List<File> getCrashFiles(Context context) {
        return pending(list(context, "crash", ""));
    }

    public static List<File> getEventFiles(Context context) {
        return list(context, "event", "");
    }

    public static List<File> getRecordFiles(Context context) {
        return list(context, "record", "");
    }

    public static List<File> getEventZipFiles(Context context) {
        return pending(list(context, "zip", "event_"));
    }

    public static List<File> getRecordZipFiles(Context context) {
        return pending(list(context, "zip", "record_"));
    }

    private static File dir(Context context, String name) {
        File dir = new File(new File(context.getFilesDir(), "fast_log"), name);
        dir.mkdirs();
        return dir;
    }

    private static File newFile(Context context, String dir, String prefix, String suffix) {
        return new File(dir(context, dir), prefix + System.currentTimeMillis() + "_" + COUNT.incrementAndGet() + suffix);
    }

    private static List<File> list(Context context, String dir, String prefix) {
        File[] files = dir(context, dir).listFiles((d, name) -> name.startsWith(prefix));
        List<File> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            list.addAll(Arrays.asList(files));
        }
        return list;
    }

    private static List<File> pending(List<File> files) {
        List<File> list = new ArrayList<>();
        for (File file : files) {
            if (upZipFilesCopyOnWriteList.addIfAbsent(file.getName())) {
                list.add(file);
            }
        }
        return list;
    }
}
