package com.tallerex.dranobex.sdk.android.impl.common;

/**
 * SDK内部で使う定数
 */
public class BsmoInternalConstant {

	/**
	 * ログイン画面(ダッシュボードのACTION_LOGIN)
	 * BsmoWebActivity sends the dashboard headers with the "/m/login/index2.htm" page. It must not
	 * be ".../m/login/" or ".../m/login/index.htm": BsmoWebActivity sends those back to the login
	 * action, which would open this URL again and again.
	 */
	public static final String URL_LOGIN = "https://www.sdk-portal.example/m/login/index2.htm";

	private BsmoInternalConstant() {
	}
}
