// Stand-in for Tencent TBS's TbsLogClient: the SDK's log lines, by level.
package com.tencent.smtt.utils;

import android.content.Context;

public class TbsLogClient {

    public TbsLogClient(Context context) {
    }

    public void i(String tag, String msg) {
    }

    public void e(String tag, String msg) {
    }

    public void w(String tag, String msg) {
    }

    public void d(String tag, String msg) {
    }

    public void v(String tag, String msg) {
    }

}
