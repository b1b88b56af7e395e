// Stand-in for Matisse's UIUtils (with the project fork's dp2px).
package com.zhihu.matisse.internal.utils;

import android.content.res.Resources;

public final class UIUtils {

    private UIUtils() {
    }

    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
