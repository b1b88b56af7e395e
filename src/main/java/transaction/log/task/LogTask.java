/*
 * Runnable that writes one log entry, with its outputs chosen by bits of the type. Bit 0 sends the
 * entry to logcat. Bits 0–1 together also append it to a file. Bits 0–2 also call the network
 * hook. A static lock makes all tasks run one at a time, so file appends never interleave.
 */
package transaction.log.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.util.DateFormatUtil;
import com.zalrevio.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import transaction.utils.LogUtils;
import transaction.utils.Utils;

public class LogTask implements Runnable {

  /**
   * Shared by every instance, so tasks on different threads are serialized.
   */
  private static Object mLockObject = new Object();
  private String mMsg;
  private String mTag;
  private int mLogType;
  private Context mContext;
  private String mTrace;

  public LogTask(Context context,String tag, String msg, String trace, int pLogType) {

    mContext = context;
    mMsg = msg;
    mTag = tag;
    mLogType = pLogType;
    mTrace = trace;

  }

  @Override
  public void run() {
    synchronized (mLockObject) {
      // A null context or an empty message or tag drops the entry entirely.
      if (null == mContext || TextUtils.isEmpty(mMsg) || TextUtils.isEmpty(mTag)) {
        return;
      }
      int max_length = 1000;
      String content = "【" + StringUtils.getNoneNullString(mTrace) + "】" + mMsg;
      if ((mLogType & 1) >= 1) {
        // logcat truncates long lines, so log in chunks
        for (int i = 0; i <= content.length() / max_length; i++) {
          int num = max_length;
          if (content.length() <= (i + 1) * max_length) {
            num = content.length() - i * max_length;
          }
          String temp = content.substring(i * max_length, i * max_length + num);
          Log.i(mTag, temp);
        }
      }
      // Type 1 or 2 fails here (1&3=1, 2&3=2); only types with both low bits set, such as 3 or 7,
      // write to the file.
      if ((mLogType & 3) >= 3) {
        log2File(" [" + mTag + "]" + mMsg);
      }
      if ((mLogType & 7) >= 7) {
        log2Network(mTag, mMsg);
      }
    }
  }

  private void log2File(String msg) {
    // With no available storage the entry is silently skipped.
    if(Utils.sdAvailible()){
      try {
        String header = "\n";
        File file = new File(LogUtils.getLogFileName(mContext));
        File parent = file.getParentFile();
        if (!parent.exists()) {
          parent.mkdirs();
        }
        // A newly created file starts with system info as its header; existing files get only a
        // newline.
        if (!file.exists()) {
          file.createNewFile();
          header = Utils.buildSystemInfo(mContext);
        }
  
        System.getProperty("line.separator");
        FileOutputStream fos = new FileOutputStream(file, true);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
        // The formatted entry goes through Utils.encrypt before being appended as UTF-8.
        osw.write(Utils.encrypt(buildLog(msg, header)));
        osw.flush();
        fos.flush();
        fos.close();
      } catch (Exception e) {

      }
    }
 
  }

  /**
   * Entry layout: header, newline, current time, bracketed trace, message, trailing newline.
   */
  private String buildLog(String msg, String header) {
    return  header + "\n" + DateFormatUtil.getCurrentTime() + "【"
        + StringUtils.getNoneNullString(mTrace) + "】" + msg + "\n";
  }

  private void log2Network(String tag, String msg) {

  }

}
