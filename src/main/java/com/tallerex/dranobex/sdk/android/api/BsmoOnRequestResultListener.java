package com.tallerex.dranobex.sdk.android.api;

/**
 * リクエスト結果を受け取るためのリスナー
 * BsmoRequestDownloaderImplからUIスレッドで呼ばれる。
 *
 * @param <T> 応答の型(HashMap, BsmoResponseListObject, Boolean, JSONObject, String など)
 */
public interface BsmoOnRequestResultListener<T> {
    /**
     * 成功時
     * @param statusCode     HTTPステータス(200)
     * @param responseObject 応答の内容
     */
    public void onResponse(int statusCode, T responseObject);

    /**
     * 失敗時
     * The first value is the error code, the second the HTTP status. An HTTP error gives its
     * status in both; no answer gives -1 and 0; an answer that cannot be read gives 999 and the
     * status. The API classes' own checks use their own codes (e.g. -5 and 0).
     * @param errorCode  エラーコード
     * @param statusCode HTTPステータス(応答が無い場合は0)
     */
    public void onError(int errorCode, int statusCode);
}
