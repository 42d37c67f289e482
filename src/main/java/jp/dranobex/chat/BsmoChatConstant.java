/*
 * Holds the shared settings of the chat client as static fields. These are the date patterns used
 * to build and parse server timestamps, endpoint paths that BsmoChatWapi appends to its API host,
 * cache folder suffixes, retry and size limits, in-app URL schemes and web page paths. The two
 * formatter instances are the only objects here; every other member is a literal.
 */
package jp.dranobex.chat;

import java.text.SimpleDateFormat;

/**
 * 定数クラス
 */
public class BsmoChatConstant
{
	/**
	 * Date-only pattern. getChatLogs formats its "from" start day with it, so any time of day is
	 * dropped. This is one shared SimpleDateFormat, which is not synchronized, so it must not be
	 * used from two threads at the same moment.
	 */
	public static final SimpleDateFormat BSMO_CHAT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Full timestamp with a 24-hour clock. It formats the "to" bound and the last post's time in
	 * log requests, and it parses "created" and "deleted" in log replies. Server strings that do
	 * not match the pattern throw ParseException. The same single-instance threading rule as the
	 * date format applies.
	 */
	public static final SimpleDateFormat BSMO_CHAT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** GCM送信者ID(プロジェクト番号) */
	public static final String BSMO_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** GCMプロバイダサーバURL */
	public static final String BSMO_GCM_PROVIDER_SERVER_URL = "http://www.chat-service.example:8001/push";

	/** 一回で取得するログ数 */
	public static final int BSMO_CHAT_GET_LOGS_DEFAULT_COUNT = 100;

	/** 表示リスト数 */
	public static final int BSMO_CHAT_MAX_LIST_COUNT = 1000;

	/** ログ自動取得月数 */
	public static final int BSMO_CHAT_GET_LOGS_MONTHS = 3;

	/** トーク一覧一件データ表示数 */
	public static final int BSMO_CHAT_ROOM_DISPLAY = 10;

	/** リサイズ画像ファイル名 */
	public static final String BSMO_CHAT_RESIZE_IMG_FILE_NAME = "tmp.jpg";

	/** 画像アップロードMAXサイズ */
	public static final int BSMO_UPLOAD_IMAGE_MAX_SIZE = 800;

	/** 画像キャッシュ保存パス */
	public static final String BSMO_CHAT_CACHE_FOLDER = "/files/Caches/chat/";

	/** アバター画像キャッシュ保存パス */
	public static final String BSMO_CHAT_AVATAR_CACHE_FOLDER = "/files/Caches/avater/";

	/** アバター画像キャッシュ有効期限: 60分 */
	public static final int  BSMO_AVATAR_CACHE_SEC = 3600;

	/** アラートまでの接続リトライ回数 */
	public static final int BSMO_CONNECT_RETRY_TIMES_TO_ALERT = 5;

	/** 接続リトライ間隔 */
	public static final int BSMO_CONNECT_RETRY_INTERVAL_MIN = 5;
	/**
	 * Pairs with BSMO_CONNECT_RETRY_INTERVAL_MIN as the other end of the retry interval range.
	 */
	public static final int BSMO_CONNECT_RETRY_INTERVAL_MAX = 30;

	/** ユーザニックネームの最大桁数 */
	public static final int BSMO_MAX_NICKNAME_SIZE = 14;

	// SCHEME
	/** アプリ内遷移のためのスキーム */
	public static final String CHAT_URL_SCHEME = "app://chat?";
	/**
	 * Unlike CHAT_URL_SCHEME, this has no trailing "?", so no query parameters are meant to follow
	 * it.
	 */
	public static final String CHAT_CLOSE_SCHEME = "app://close";

	// GCM
	/** プッシュ受信時にbroadcastするインテントアクション */
	public final static String DISPLAY_MESSAGE_ACTION =
			"jp.dranobex.chat.DISPLAY_MESSAGE";

	/** プッシュ用の固定キー */
	public final static String	PUSH_DEVICE_REGISTER_DONE = "push";

	/** WAPIレスポンス 結果ステータス:NG:NGワード*/
	public final static int		BSMO_WAPI_RESULT_NG_NG_WORD = 800;

	/** WAPIレスポンス 結果ステータス:NG:NG User */
	public final static int		BSMO_WAPI_RESULT_NG_NOT_CHAT_MEMBER = 400;

	/** Chat WAPI */
	// /rest/wapi_chat/issue_one_time_hash/
	public static final String CHAT_WAPI_ISSUE_ONE_TIME_HASH = "rest/wapi_chat/issue_one_time_hash/";

	// /rest/wapi_chat/get_room_info/
	public static final String CHAT_WAPI_GET_ROOM_INFO = "rest/wapi_chat/get_room_info/";

	// /rest/wapi_chat/get_logs/
	public static final String CHAT_WAPI_GET_LOGS = "rest/wapi_chat/get_logs/";

	// /rest/wapi_chat/change_room_name/
	public static final String CHAT_WAPI_CHANGE_ROOM_NAME = "rest/wapi_chat/change_room_name/";

	// /rest/wapi_chat/leave_member/
	public static final String CHAT_WAPI_LEAVE_MEMBER = "rest/wapi_chat/leave_member/";

	// /rest/wapi_chat/push/
	public static final String CHAT_WAPI_PUSH = "rest/wapi_chat/push/";

	// /image/regist/chat/
	public static final String IMG_WAPI = "https://imgup.chat-service.example/image/regist/chat/";

	// /rest/wapi_device/reg_device_token/
	public static final String DEVICE_WAPI_REG = "rest/wapi_device/reg_device_token/";

	// /rest/wapi_chat/get_penalty_info/
	public static final String CHAT_WAPI_GET_PENALTY_INFO = "rest/wapi_chat/get_penalty_info/";

	/** Chat Web URL */
	public static final String CHAT_WEB_TOP = "dashboard/?to=chat/";
	/**
	 * Like CHAT_WEB_TOP, these are relative paths whose "to" query selects the page, so a host
	 * prefix must be added before they are loaded.
	 */
	public static final String CHAT_WEB_INFO = "dashboard/?to=chat/info.html";
	public static final String CHAT_WEB_FRIEND_LIST = "dashboard/?to=chat/friends_list.htm";
	public static final String CHAT_WEB_LEAVE_ENTRY_LIST = "dashboard/?to=chat/entry_list.htm";
	/**
	 * This entry list sits under chat_mv/, while the leave entry list above sits under chat/.
	 */
	public static final String CHAT_WEB_ENTRY_LIST = "dashboard/?to=chat_mv/entry_list.htm";
	public static final String PROFILE_WEB_TOP = "dashboard/?to=profile_mv/";
}
