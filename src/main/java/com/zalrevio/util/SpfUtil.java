/*
 * Stores and reads single values in one SharedPreferences file, using the Context held by the
 * MySoftDataManager singleton. Each method picks the typed put or get call from a simple class
 * name, taken either from the value or default itself or from an explicit Class argument, and
 * covers String, Integer, Boolean, Long and Float. When no Context is available, the setters
 * return false and the getters return the default or null without touching storage.
 */
package com.zalrevio.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

@SuppressLint("WorldReadableFiles")
public class SpfUtil {

	/**
	 * Name of the preferences file that every method here opens; changing it leaves previously
	 * saved values unreachable.
	 */
	private static final String NAME = "mysoft";

	/**
	 * The type comes from the runtime class of value, so a null value throws NullPointerException
	 * at getSimpleName. Any other type, for example a Double, writes nothing, but commit still
	 * runs and its result is returned.
	 */
	public static boolean setValue(String key, Object value) {
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			boolean status = false;
			SharedPreferences spf = ctx.getSharedPreferences(NAME,
					Context.MODE_PRIVATE);
			String type = value.getClass().getSimpleName();
			if (spf != null) {
				Editor editor = spf.edit();
				if ("String".equals(type)) {
					editor.putString(key, (String) value);
				} else if ("Integer".equals(type)) {
					editor.putInt(key, (Integer) value);
				} else if ("Boolean".equals(type)) {
					editor.putBoolean(key, (Boolean) value);
				} else if ("Long".equals(type)) {
					editor.putLong(key, (Long) value);
				} else if ("Float".equals(type)) {
					editor.putFloat(key, (Float) value);
				}
				// commit writes synchronously and reports whether the write succeeded, and that
				// becomes the method's result.
				status = editor.commit();
			}
			return status;
		} else {
			return false;
		}
	}

	/**
	 * The default o also selects the type, so it must be non-null; for a type not in the list, o
	 * is returned unchanged. Example: getValue("k", 0) reads an int and returns the stored
	 * Integer, or 0 if the key is absent.
	 */
	public static Object getValue(String key, Object o) {
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME,
					Context.MODE_PRIVATE);
			String type = o.getClass().getSimpleName();
			if (spf != null) {
				if ("String".equals(type)) {
					o = spf.getString(key, (String) o);
				} else if ("Integer".equals(type)) {
					o = spf.getInt(key, (Integer) o);
				} else if ("Boolean".equals(type)) {
					o = spf.getBoolean(key, (Boolean) o);
				} else if ("Long".equals(type)) {
					o = spf.getLong(key, (Long) o);
				} else if ("Float".equals(type)) {
					o = spf.getFloat(key, (Float) o);
				}
			}
			return o;
		} else {
			return o;
		}
	}

	/**
	 * Unlike the two-argument form, the type comes from cls, so value may be null only for String;
	 * for the numeric and Boolean types, the put call unboxes the cast value and throws on null.
	 */
	public static boolean setValue(String key, Class<?> cls, Object value) {

		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			boolean status = false;
			SharedPreferences spf = ctx.getSharedPreferences(NAME,
					Context.MODE_PRIVATE);
			String type = cls.getSimpleName();
			if (spf != null) {
				Editor editor = spf.edit();
				if ("String".equals(type)) {
					editor.putString(key, (String) value);
				} else if ("Integer".equals(type)) {
					editor.putInt(key, (Integer) value);
				} else if ("Boolean".equals(type)) {
					editor.putBoolean(key, (Boolean) value);
				} else if ("Long".equals(type)) {
					editor.putLong(key, (Long) value);
				} else if ("Float".equals(type)) {
					editor.putFloat(key, (Float) value);
				}
				status = editor.commit();
			}
			return status;
		} else {
			return false;
		}
	}

	/**
	 * Returns the stored value or defValue, but returns null when cls is not one of the five
	 * handled types or no Context exists. defValue must be non-null for the numeric and Boolean
	 * types because it is unboxed as the default.
	 */
	public static Object getValue(String key, Class<?> cls, Object defValue) {
		Context ctx = MySoftDataManager.getInstance().getContext();
		if (ctx != null) {
			SharedPreferences spf = ctx.getSharedPreferences(NAME,
					Context.MODE_PRIVATE);
			String type = cls.getSimpleName();
			if (spf != null) {
				if ("String".equals(type)) {
					return spf.getString(key, (String) defValue);
				} else if ("Integer".equals(type)) {
					return spf.getInt(key, (Integer) defValue);
				} else if ("Boolean".equals(type)) {
					return spf.getBoolean(key, (Boolean) defValue);
				} else if ("Long".equals(type)) {
					return spf.getLong(key, (Long) defValue);
				} else if ("Float".equals(type)) {
					return spf.getFloat(key, (Float) defValue);
				}
			}
			return null;
		} else {
			return null;
		}
	}

}
