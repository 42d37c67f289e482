// Stand-in for the Zecho voice matcher: its licence check on user id and server code refuses every load and initialize, so no handle ever exists and recognition fails.
package com.zetabridge.soundrc;

/**
 * Only the calls SoundAnalyzer makes. The error values are those SoundAnalyzer checks:
 * -7200 (ID誤り: the user id is not licensed) and -10001 (サーバコード期限切れ / ライブラリ認証エラー).
 * No licence is held here, so TprzLoad always answers -7200 and TprzInitialize always -10001;
 * the handle slot is set to 0, which names no loaded reference or query.
 */
public final class Zecho {

	/** The user id is not one a licence names (ID誤り). */
	private static final int ERR_ID_MISMATCH = -7200;
	/** The server code is not valid (サーバコード期限切れ; ライブラリ認証エラー on initialize). */
	private static final int ERR_SERVER_CODE = -10001;
	/**
	 * This stand-in's answer for a handle that was never loaded or initialized (SoundAnalyzer
	 * tests only for 0, success, and for 1, a match).
	 */
	private static final int ERR_INVALID_HANDLE = -1;

	private Zecho() {
	}

	/** Loads a reference file; refused by the licence check on userId and serverCode. */
	public static int TprzLoad(int[] handle, String filePath, String userId, String serverCode) {
		handle[0] = 0;
		if (!licensedUserId(userId)) {
			return ERR_ID_MISMATCH;
		}
		return ERR_SERVER_CODE;
	}

	/** Opens a query; refused by the licence check on serverCode. */
	public static int TprzInitialize(int[] handle, int kind, int samplingRate, String userId, String serverCode) {
		handle[0] = 0;
		return ERR_SERVER_CODE;
	}

	public static int TprzPutData(int queryHandle, byte[] pcm, int size) {
		return ERR_INVALID_HANDLE;
	}

	/** 1 would be a match; no handle is ever valid, so this is always the failure value. */
	public static int TprzSearch(int queryHandle, int referenceHandle, int[] startTime, int[] score, int mode) {
		return ERR_INVALID_HANDLE;
	}

	public static int TprzFinalize(int handle) {
		return ERR_INVALID_HANDLE;
	}

	/** No licence is held here, so no user id passes (nor, after it, any server code). */
	private static boolean licensedUserId(String userId) {
		return false;
	}
}
