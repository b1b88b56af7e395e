// Stand-in for MagicWindow's MLink: no link service here; the app-store check asks the package manager whether YingYongBao installed the app.
package cn.magicwindow;

import android.content.Context;

import cn.magicwindow.mlink.YYBCallback;

public class MLink {
    private final Context context;

    private MLink(Context context) {
        this.context = context;
    }

    public static MLink getInstance(Context context) {
        return new MLink(context);
    }

    public void checkYYB(YYBCallback callback) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.tencent.android.qqdownloader".equals(installer)) {
            callback.onSuccess();
        } else {
            callback.onFailed(context);
        }
    }
}
