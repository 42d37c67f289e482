/*
 * Performs one HTTP POST and delivers its result to whichever callback the caller set in the
 * public fields. postAndDownloadWithUrl copies the parameters, adds the shared token and consumer
 * key for https requests that save no file, and starts a new thread that runs request. request
 * optionally resumes a file download with a Range header, writes the parameters via writeParams,
 * and reads the answer into a string or into saveFile. deliver then posts to the main looper,
 * where parse shapes the JSON for the listener that is set, and the reflective callback may also
 * be invoked. mUrl and mUsing are shared between the caller's thread, the worker thread and the
 * main thread.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.os.Handler;
import android.os.Looper;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseMapAndEntrylistObject;
import com.tallerex.dranobex.sdk.android.api.Dranobex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1件のリクエストを行うクラス
 * パラメータをPOSTし、応答をセットされたリスナー(またはcallbackTarget/callbackAction)に返す。
 * 通信はバックグラウンドスレッドで行い、結果はUIスレッドで返す。
 */
public class BsmoRequestDownloaderImpl {

	/** 応答が得られなかった場合のエラーコード */
	private static final int ERROR_NO_RESPONSE = -1;
	/** 応答の形式が不正な場合のエラーコード */
	private static final int ERROR_BAD_RESPONSE = 999;
	/**
	 * Used for both the connect and each read, so a stalled server ends in an IOException reported
	 * as ERROR_NO_RESPONSE after 30 seconds.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	private static final String FILE_SCHEME = "file://";

	//ファイルに保存する場合のパス(セットされていれば応答を保存し、そのパスを返す)
	public String saveFile;
	//callbackTarget/callbackActionで通知するかどうか
	public boolean isNotify;
	//saveFileの続きからダウンロードするかどうか
	public boolean continueDownload;
	//アクセストークンが拒否された(401)ときに"authError"を通知するかどうか
	public boolean isNotificationFlg = true;
	//応答JSONの中で結果を持つキー
	public String responsekey;

	//旧形式のコールバック: callbackTargetのcallbackAction(失敗時はcallbackErrorAction)を呼ぶ
	public Object callbackTarget;
	public Method callbackAction;
	public Method callbackErrorAction;

	//新形式のコールバック(いずれか1つをセットする)
	public BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem;
	public BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList;
	public BsmoOnRequestResultListener<Boolean> callbackListenerBoolean;
	public BsmoOnRequestResultListener<JSONObject> callbackListenerJson;
	public BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist;
	public BsmoOnRequestResultListener<String> callbackListenerFile;

	/**
	 * Bound to the main looper, so every listener and reflective callback runs on the UI thread,
	 * whichever thread created this object.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set on the caller's thread, cleared on the main thread in deliver,
	 * and read through isUsing.
	 */
	private volatile boolean mUsing;
	/**
	 * Kept for log messages and as the first argument of two-parameter reflective callbacks.
	 */
	private String mUrl;

	/**
	 * 通信中(結果を返すまで)かどうか
	 */
	public boolean isUsing() {
		// True from postAndDownloadWithUrl until the posted delivery starts, which covers the time
		// after the connection has closed.
		return mUsing;
	}

	/**
	 * キューからのダウンロードを開始する。paramはHashMap<String,String>(それ以外は送らない)。
	 */
	@SuppressWarnings("unchecked")
	public void startDownloadWithUrl(String url, Object param) {
		// Any param that is not a HashMap, including null, sends no caller parameters; the url
		// serves as both the target and the logged server name.
		postAndDownloadWithUrl(url, url, param instanceof HashMap ? (HashMap<String, String>) param : null);
	}

	/**
	 * paramをurlへPOSTする。
	 * @param url    接続先のURL
	 * @param server 呼び出し側が指定したサーバ(ログ用)
	 * @param param  送信するパラメータ(値が"file://"で始まるものはファイルとして送る)
	 */
	public void postAndDownloadWithUrl(final String url, String server, HashMap<String, String> param) {
		BsmoLogUtil.d("DranobexSDK", "request " + server);
		// Stored before the thread starts, so that deliver and invoke report this request's URL.
		mUrl = url;
		mUsing = true;
		// Copying leaves the caller's map unchanged when the token and consumer key are added
		// below.
		final HashMap<String, String> params = new HashMap<String, String>();
		if (param != null) {
			params.putAll(param);
		}
		// ログイン中のユーザのトークンとコンシューマキー。呼び出し側が指定していない場合に付ける。
		// They go over https only, and never with a file download (image URLs may be another host).
		if (saveFile == null && url.startsWith("https://")) {
			Dranobex dranobex = Dranobex.getSharedInstance();
			// An accessToken or consumerKey the caller supplies wins; the shared instance's values
			// only fill in keys that are missing.
			if (!params.containsKey("accessToken") && dranobex.getAccessToken() != null) {
				params.put("accessToken", dranobex.getAccessToken());
			}
			if (!params.containsKey("consumerKey") && dranobex.getConsumerKey() != null) {
				params.put("consumerKey", dranobex.getConsumerKey());
			}
		}
		// One new thread per call. saveFile, continueDownload and the listener fields are read
		// later from that thread and from the main thread, so they must be set before this call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				request(url, params);
			}
		}).start();
	}

	/**
	 * 通信本体(バックグラウンドスレッド)。結果の変換と通知はUIスレッドで行う。
	 */
	private void request(String url, HashMap<String, String> params) {
		// status stays 0 when no answer arrives, and that 0 is what onError receives as the HTTP
		// status.
		int status = 0;
		int errorCode = 0;
		String body = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			long offset = 0;
			if (saveFile != null && continueDownload) {
				//続きから取得する
				offset = new File(saveFile).length();
				// A missing or empty file has length 0, so no Range header is sent and the
				// download starts from the beginning.
				if (offset > 0) {
					conn.setRequestProperty("Range", "bytes=" + offset + "-");
				}
			}
			writeParams(conn, params);
			status = conn.getResponseCode();
			// Appends only when the server answered 206 to a Range request; e.g. with a 2048-byte
			// partial file, 206 appends, while a plain 200 overwrites the file from its start.
			boolean append = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL;
			// Any other status, including other 2xx codes, becomes the error code itself; e.g. a
			// 404 reaches the listener as onError(404, 404).
			if (status != HttpURLConnection.HTTP_OK && !append) {
				BsmoLogUtil.d("DranobexSDK", "HTTP " + status + " " + url);
				errorCode = status;
			} else {
				InputStream in = conn.getInputStream();
				try {
					if (saveFile != null) {
						OutputStream out = new FileOutputStream(saveFile, append);
						try {
							copy(in, out);
						} finally {
							out.close();
						}
					} else {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						copy(in, buf);
						// When saveFile is set, body stays null, so deliver skips parsing and
						// returns the path.
						body = buf.toString("UTF-8");
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			BsmoLogUtil.e("DranobexSDK", "request failed " + url, e);
			// Covers connect, write and read failures; status keeps any code already read, and
			// otherwise stays 0.
			errorCode = ERROR_NO_RESPONSE;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached after the finally block for a success, an HTTP error or an IOException alike.
		deliver(status, errorCode, body);
	}

	/**
	 * パラメータを書き込む。ファイルが無ければフォーム形式、あればmultipart/form-data。
	 */
	private void writeParams(HttpURLConnection conn, HashMap<String, String> params) throws IOException {
		// A single value with the file prefix switches the whole body to multipart.
		boolean multipart = false;
		for (String value : params.values()) {
			if (value != null && value.startsWith(FILE_SCHEME)) {
				multipart = true;
			}
		}
		if (!multipart) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Null values are skipped in both encodings, so a key mapped to null is not sent
				// at all.
				if (entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// e.g. {"a": "x y"} becomes a=x+y; the pair order follows HashMap iteration, not
				// insertion order.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(sb.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return;
		}
		// A new boundary for each request, built from System.nanoTime in hex.
		String boundary = "BsmoBoundary" + Long.toHexString(System.nanoTime());
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue();
				if (value == null) {
					continue;
				}
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"";
				if (value.startsWith(FILE_SCHEME)) {
					File file = new File(value.substring(FILE_SCHEME.length()));
					// The content type is guessed from the file extension, falling back to
					// application/octet-stream below.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					// Quotes and line breaks in the file name become "_" so they cannot end the
					// quoted filename or the header line; e.g. a"b.png is sent as a_b.png.
					out.write((head + "; filename=\"" + file.getName().replaceAll("[\"\r\n]", "_") + "\"\r\nContent-Type: "
							+ (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
					// Each part's data must be followed by CRLF before the next boundary line
					// begins.
					out.write("\r\n".getBytes("UTF-8"));
				} else {
					out.write((head + "\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
				}
			}
			// The closing delimiter, with its trailing "--", marks the end of the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * JSON応答をセットされたリスナーの型に変換する
	 */
	private Object parse(String body) throws JSONException {
		// A body that is not a JSON object throws JSONException here, which deliver turns into
		// error 999.
		JSONObject json = new JSONObject(body);
		// The first non-null listener field in this order decides the shape; callbackListenerJson,
		// callbackListenerFile or no listener at all gets the whole JSONObject.
		if (callbackListenerItem != null) {
			//responsekeyが無い場合は応答全体
			return BsmoHelpers.json2Item(responsekey == null ? json : json.getJSONObject(responsekey));
		} else if (callbackListenerList != null) {
			BsmoResponseListObject list = new BsmoResponseListObject();
			list.entry = BsmoHelpers.jsonArray2list(json.getJSONArray(responsekey));
			// Without totalResults the count falls back to the list size; e.g. 3 entries and no
			// key give 3.
			list.totalResults = json.optInt("totalResults", list.entry.size());
			return list;
		} else if (callbackListenerBoolean != null) {
			return Boolean.valueOf(json.getBoolean(responsekey));
		} else if (callbackListenerMapAndEntrylist != null) {
			BsmoResponseMapAndEntrylistObject mapAndList = new BsmoResponseMapAndEntrylistObject();
			mapAndList.map = BsmoHelpers.json2Item(json.getJSONObject(responsekey));
			// The map comes from responsekey, but the list always comes from the fixed key
			// "entry".
			mapAndList.entry = BsmoHelpers.jsonArray2list(json.getJSONArray("entry"));
			return mapAndList;
		}
		return json;
	}

	@SuppressWarnings("rawtypes")
	private BsmoOnRequestResultListener listener() {
		// Returns the first listener that is set; if none is set the result is null, and only the
		// reflective callbacks remain.
		if (callbackListenerItem != null) return callbackListenerItem;
		if (callbackListenerList != null) return callbackListenerList;
		if (callbackListenerBoolean != null) return callbackListenerBoolean;
		if (callbackListenerJson != null) return callbackListenerJson;
		if (callbackListenerMapAndEntrylist != null) return callbackListenerMapAndEntrylist;
		return callbackListenerFile;
	}

	/**
	 * 結果をUIスレッドで通知する。errorCodeが0以外なら失敗。
	 * 401はアクセストークンが無効なので"authError"を通知する(isNotificationFlgの場合)。
	 */
	private void deliver(final int status, final int errorCode, final String body) {
		mHandler.post(new Runnable() {
			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void run() {
				// Cleared first, so isUsing already reads false when a listener or callback runs.
				mUsing = false;
				int error = errorCode;
				//ファイル保存時は保存先のパスを返す
				Object result = saveFile;
				if (error == 0 && body != null) {
					try {
						result = parse(body);
					} catch (JSONException e) {
						BsmoLogUtil.e("DranobexSDK", "bad response " + mUrl, e);
						// An answer that fails to parse is reported with its real status; e.g. a
						// 200 gives onError(999, 200).
						error = ERROR_BAD_RESPONSE;
					}
				}
				BsmoOnRequestResultListener listener = listener();
				if (error != 0) {
					// Only a 401 with isNotificationFlg set posts "authError"; the listener and
					// the callback still receive the error afterwards.
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED && isNotificationFlg) {
						BsmoNotificationCenter.getSharedInstance().postNotification("authError");
					}
					if (listener != null) {
						listener.onError(error, status);
					}
					if (isNotify) {
						// The reflective error callback receives only the error code, never the
						// HTTP status.
						invoke(callbackErrorAction, Integer.valueOf(error));
					}
				} else {
					if (listener != null) {
						listener.onResponse(status, result);
					}
					if (isNotify) {
						invoke(callbackAction, result);
					}
				}
			}
		});
	}

	/**
	 * callbackTargetのactionを呼ぶ。引数が2つなら(URL, 結果)、1つなら(結果)、無ければ引数なし。
	 */
	private void invoke(Method action, Object result) {
		// If either is missing there is nothing to call, so isNotify with unset fields does
		// nothing.
		if (callbackTarget == null || action == null) {
			return;
		}
		int count = action.getParameterTypes().length;
		// The parameter count picks the arguments: 0 gives none, 1 gives (result), and 2 gives
		// (mUrl, result).
		Object[] args = count == 0 ? new Object[0] : count == 1 ? new Object[] { result } : new Object[] { mUrl, result };
		try {
			// Lets a private or package-private callback method be invoked.
			action.setAccessible(true);
			action.invoke(callbackTarget, args);
		} catch (Exception e) {
			// Exceptions thrown inside the callback arrive wrapped and end here as a log line;
			// they are not passed back to the caller.
			BsmoLogUtil.e("DranobexSDK", "callback failed " + action.getName(), e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until end of stream; neither stream is closed here, because each
		// caller closes its own.
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
