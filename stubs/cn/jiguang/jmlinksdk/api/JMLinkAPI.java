// Stand-in for JiGuang JMLink's JMLinkAPI: no link service here; the app-store check asks the package manager whether YingYongBao installed the app.
package cn.jiguang.jmlinksdk.api;

import android.content.Context;

public class JMLinkAPI {
    private static final JMLinkAPI INSTANCE = new JMLinkAPI();
    private Context context;

    public static JMLinkAPI getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void init(Context context) {
        this.context = context;
    }

    public void checkYYB(YYBCallback callback) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.tencent.android.qqdownloader".equals(installer)) {
            callback.onSuccess();
        } else {
            callback.onFailed();
        }
    }
}
