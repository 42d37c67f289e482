/*
 * Thin static wrappers over android.util.Log that write SDK messages under either a fixed default
 * tag or a tag the caller passes.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.util.Log;

/**
 * SDKのログ出力(android.util.Logのラッパー)
 * アクセストークンなどの秘密情報は渡さないこと。
 */
public class BsmoLogUtil {

	/** タグを指定しない場合のタグ */
	private static final String DEFAULT_TAG = "DranobexSDK";

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private BsmoLogUtil() {
	}

	public static void d(String msg) {
		// String.valueOf makes a null message print as "null" instead of passing null on to Log.
		Log.d(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
