/*
 * Builds paths to www/index.html under two base directories and checks whether those files exist,
 * logging the result of each check. The base paths are public static fields that must be assigned
 * before use; otherwise the text "null" becomes part of the path.
 */
package com.zalrevio.util;

import java.io.File;

public class WWWUtil {
	public static String RELEASE_WWW_PATH;
	public static String TEMP_WWW_PATH;

	public static boolean isReleaseWWWAvailable() {
		File file = new File(getReleaseIndexHtml());
		if (file != null && file.exists()) {
			LogUtil.i(WWWUtil.class, getReleaseIndexHtml() + "存在");
			return true;

		} else {
			LogUtil.i(WWWUtil.class, getReleaseIndexHtml() + "不存在");
			return false;

		}
	}

	public static boolean isTempWWWAvailable() {
		File file = new File(getTempIndexHtml());
		if (file != null && file.exists()) {
			LogUtil.i(WWWUtil.class, getTempIndexHtml() + "存在");
			return true;
		} else {
			LogUtil.i(WWWUtil.class, getTempIndexHtml() + "不存在");
			return false;
		}
	}

	/**
	 * Example: a base of "/data/files" gives "/data/files/www/index.html".
	 */
	public static String getReleaseIndexHtml() {
		return RELEASE_WWW_PATH + File.separator + "www" + File.separator
				+ "index.html";
	}

	public static String getTempIndexHtml() {
		return TEMP_WWW_PATH + File.separator + "www" + File.separator
				+ "index.html";
	}

}
