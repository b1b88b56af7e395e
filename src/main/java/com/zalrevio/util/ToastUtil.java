package com.zalrevio.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Toast mToast = null;

	private static byte[] lock = new byte[0];

	/**
	 * Reuses one shared Toast, so rapid calls replace the text instead of queuing toasts.
	 */
	public static void showToastDefault(Context con, String res) {
		synchronized (lock) {
				showCenter(con, res);
		}
	}

	private static void showCenter(Context con, String res)

	{
		if (mToast == null) {
			// 0 is Toast.LENGTH_SHORT and 17 is Gravity.CENTER.
			mToast = Toast.makeText(con, res, 0);
			mToast.setGravity(17, 0, 0);
		} else {
			mToast.setText(res);
		}
		mToast.show();
	}

}
