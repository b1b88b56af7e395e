/*
 * Turns WebView contents debugging on or off for every WebView in the process, but only on API 19
 * and later; older versions skip the call.
 */
package com.zalrevio.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

public class WebViewUtil {
	/**
	 * 启用Chrome远程调试供4.4及以上使用
	 */
	@TargetApi(19)
	public static void enableRemoteDebugging(boolean enableRemote) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(enableRemote);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
