/*
 * Runs one LogTask. Action 0 appends the task content as a line to a log file. Action 1 uploads
 * crash files, then packs event files and record files into zip batches and hands the zips to
 * UploadMgr. Event and ANR entries go to an event file whose path is kept in the log_path
 * preference and which is replaced once it exceeds max_log_size. Entries with event type 2 go to
 * record files. Each category is gated by a PrefsMgr capture switch, and zipping only runs when
 * the network is available.
 */
package com.zalrevio.fastlib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class LogRunner implements Runnable {

    private static final String TAG = "LogRunner";
    private Context context;
    private LogTask task;
    /**
     * The writer and size counter belong to this instance; the writer is closed when run() ends.
     */
    private FileWriter mLogWriter;
    /**
     * Counts the content bytes written to the current event file; it is seeded from the file
     * length when the file is opened.
     */
    private long logSize;

    public LogRunner(Context context, LogTask task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        // A null task does nothing, and actions other than 0 and 1 are ignored by the switch.
        if (task == null) {
            return;
        }
        try {
            switch (task.getAction()) {
                case 0:
                    writeLog(task);
                    break;
                case 1:
                    // uploadLog closes the open writer before zipping, and an exception in one
                    // step skips the steps after it.
                    uploadCrashLog();
                    uploadLog();
                    uploadRecordLog();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // ZipException from uploadRecordLog lands here too, since run only catches
            // IOException.
            e.printStackTrace();
        } finally {
            // The runner handles one task, so the log file it opened is closed when the task ends.
            if (mLogWriter != null) {
                try {
                    mLogWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mLogWriter = null;
            }
        }
    }

    private void writeRecordLog(LogTask log) throws IOException {
        if (log.getEventType() == 2 && !PrefsMgr.isOpenRecordLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 normal");
            return;
        }
        // Each record write opens its own append-mode writer and closes it, so record files never
        // share mWriter or logSize.
        File file = FileMgr.createRecordFile(context, log.getFilename());
        try (FileWriter fileWriter = new FileWriter(file, true)) {
            fileWriter.write(log.getContent());
            fileWriter.write("\n");
            fileWriter.flush();
        }
    }

    private void writeLog(LogTask log) throws IOException {
        // Type 2 entries are sent to the record path before the event and ANR switches are
        // checked. Other types not listed below are written without any switch check.
        if (log.getEventType() == 2) {
            writeRecordLog(log);
            return;
        }
        if (log.getEventType() == 0 && !PrefsMgr.isOpenEventLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 normal");
            return;
        }
        if (log.getEventType() == 1 && !PrefsMgr.isOpenANRLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足写入等级 anr");
            return;
        }
        SharedPreferences spf = PrefsMgr.get(context);
        // The preference is in kilobytes: the default 200 gives 204800 bytes.
        long maxLogSize = spf.getLong("max_log_size", 200L) * 1024;
        // logSize starts at zero in a new runner, so this rotation only fires when the same
        // instance writes again. A new runner rotates through the file-length check further down.
        if (logSize > maxLogSize) {
            //文件过大，关闭当前文件输出流，重新生成
            mLogWriter.close();
            mLogWriter = null;
            logSize = 0;
        }
        if (mLogWriter == null) {
            String path = spf.getString("log_path", "");
            File file;
            if (TextUtils.isEmpty(path)) {
                file = FileMgr.createEventFile(context);
            } else {
                file = new File(path);
                // The stored file is reused only if it is an existing regular file within the
                // limit. For example, a 210000-byte file against a 204800-byte limit gets a fresh
                // event file.
                if (!file.exists() || !file.isFile() || file.length() > maxLogSize) {
                    file = FileMgr.createEventFile(context);
                }
            }
            // Saving the path lets the next runner append to the same file instead of starting a
            // new one.
            spf.edit().putString("log_path", file.getAbsolutePath()).apply();
            //打开文件输出流，并追加文件尾
            mLogWriter = new FileWriter(file, true);
            logSize = file.length();
        }
        String content = log.getContent();
        mLogWriter.write(content);
        mLogWriter.write("\n");
        mLogWriter.flush();
        // Uses the platform default charset and leaves out the newline, so the count slightly
        // undershoots the real file size.
        logSize += content.getBytes().length;
    }

    private void uploadLog() throws IOException {
        // Without a network, nothing is zipped and the event files stay for a later upload.
        if (!SystemHelper.isNetworkValid(context)) {
            Log.d(TAG, "uploadLog: 网络不可用，等待下一次上传");
            return;
        }
        SharedPreferences spf = PrefsMgr.get(context);
        int zipCount = spf.getInt("max_zip_event_count", 10);
        if (!PrefsMgr.isOpenEventLog(context) && !PrefsMgr.isOpenANRLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足上传等级");
            return;
        }
        // The writer must be closed so its event file is complete before it is zipped and deleted.
        if (mLogWriter != null) {
            mLogWriter.close();
            mLogWriter = null;
        }
        logSize = 0;
        List<File> events = FileMgr.getEventFiles(context);
        int eventSize = events.size();
        // Rounds up so a partial last batch gets its own zip: 23 files with zipCount 10 give 3
        // zips covering [0,10), [10,20) and [20,23).
        int packCount = (int) Math.ceil(eventSize * 1.0f / zipCount);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
        for (int i = 0; i < packCount; i++) {
            int start = i * zipCount;
            int end = start + zipCount;
            if (end > eventSize) {
                end = eventSize;
            }
            List<File> files = events.subList(start, end);
            File zipFile = FileMgr.createEventZipFile(context);
            ZipFile zip = new ZipFile(zipFile);
            zip.setCharset(StandardCharsets.UTF_8);
            // Synchronous mode makes addFile finish before the source file is deleted on the next
            // line.
            zip.setRunInThread(false);
            for (File file : files) {
                zip.addFile(file, zipParameters);
                file.delete();
            }
        }
        List<File> eventZips = FileMgr.getEventZipFiles(context);
        if (!eventZips.isEmpty()) {
            // UploadMgr deletes each zip whose upload succeeds and retries or deletes failed ones.
            UploadMgr.execute(context, PrefsMgr.CaptureType.EVENT, eventZips);
        }
    }

    private void uploadCrashLog() {
        // Crash files are sent as they are, without zipping or a network check.
        if (PrefsMgr.isOpenCrashLog(context)) {
            List<File> crashes = FileMgr.getCrashFiles(context);
            if (!crashes.isEmpty()) {
                UploadMgr.execute(context, PrefsMgr.CaptureType.CRASH, crashes);
            }
        }
    }

    private void uploadRecordLog() throws ZipException {
        if (!SystemHelper.isNetworkValid(context)) {
            Log.d(TAG, "uploadLog: 网络不可用，等待下一次上传");
            return;
        }
        SharedPreferences spf = PrefsMgr.get(context);
        // Same batching as uploadLog, with a default of 5 files per zip. There is no writer to
        // close, because record files are written and closed per entry.
        int zipCount = spf.getInt("max_zip_record_count", 5);
        if (!PrefsMgr.isOpenRecordLog(context)) {
            Log.d(TAG, "uploadLog: capture_level不满足上传等级");
            return;
        }
        List<File> records = FileMgr.getRecordFiles(context);
        int recordSize = records.size();
        int packCount = (int) Math.ceil(recordSize * 1.0f / zipCount);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
        for (int i = 0; i < packCount; i++) {
            int start = i * zipCount;
            int end = start + zipCount;
            if (end > recordSize) {
                end = recordSize;
            }
            List<File> files = records.subList(start, end);
            File zipFile = FileMgr.createRecordZipFile(context);
            ZipFile zip = new ZipFile(zipFile);
            zip.setCharset(StandardCharsets.UTF_8);
            zip.setRunInThread(false);
            for (File file : files) {
                zip.addFile(file, zipParameters);
                file.delete();
            }
        }
        List<File> recordZips = FileMgr.getRecordZipFiles(context);
        if (!recordZips.isEmpty()) {
            UploadMgr.execute(context, PrefsMgr.CaptureType.RECORD, recordZips);
        }
    }
}
