// Stand-in for MagicWindow's mlink.YYBCallback: the answer of the app-store (YingYongBao) check.
package cn.magicwindow.mlink;

import android.content.Context;

public interface YYBCallback {
    void onFailed(Context context);

    void onSuccess();
}
