/*
 * Starts an activity of the given class from the given one, copying an optional Bundle into the
 * Intent's extras; a null bundle adds none.
 */
package com.zalrevio.ydgcxt.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CommonUtils {

	/**
	 * 打开Activity, 参数放在Intent的extras中
	 */
	public static void launchActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(activity, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.startActivity(intent);
	}
}
