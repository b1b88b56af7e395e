/*
 * Shows short, centred toasts through one shared Toast instance, so a new message replaces the
 * text of the toast already on screen instead of queueing another.
 */
package com.zalrevio.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * Created on first use with the first caller's Context and then kept in this static field.
	 */
	private static Toast mToast = null;

	private static byte[] lock = new byte[0];

	public static void showToastDefault(Context con, String res) {
		synchronized (lock) {
				showCenter(con, res);
		}
	}

	private static void showCenter(Context con, String res)

	{
		if (mToast == null) {
			mToast = Toast.makeText(con, res, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(res);
		}
		mToast.show();
	}

}
