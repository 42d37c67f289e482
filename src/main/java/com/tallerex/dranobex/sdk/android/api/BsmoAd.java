/*
 * Requests an ad's HTML from the server's ad endpoint and hands the reply to the caller's
 * listener, with the place ID as the only parameter this code adds.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

/**
 * 広告の取得
 */
public class BsmoAd {
    /**
     * 広告のHTMLを取得する。応答は"html"と"linkUrl"を持つ単一項目。
     * @param prueId   広告のプレースID(nullの場合は送らない)
     * @param listener 結果取得のためのコールバックListener
     */
    public void getAdHtml(String prueId, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        // A null ID leaves the key out of the map entirely, so no prueId parameter is sent rather
        // than an empty one.
        if (prueId != null) {
            params.put("prueId", prueId);
        }
        request.startRequestResponseItem("rest/wapi/ad/@get/", params, null, listener);
    }
}
