// Stand-in for MagicWindow's Session: the SDK's session tracking, which has no service to report to here.
package cn.magicwindow;

import android.content.Context;

public class Session {

    public static void setAutoSession(Context context) {
    }
}
