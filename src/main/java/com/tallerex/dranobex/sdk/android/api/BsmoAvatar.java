package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

/**
 * アバター画像の取得
 */
public class BsmoAvatar {
    /**
     * アバター画像のURLを取得する。応答の"entry"の各要素は"userId"と"url"を持つ。
     * @param userId   利用者ID
     * @param type     画像の種類(例: "bustup")
     * @param size     画像のサイズ(例: "middle")
     * @param listener 結果取得のためのコールバックListener
     */
    public void getAvatar(String userId, String type, String size, BsmoOnRequestResultListener<BsmoResponseListObject> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        // Each argument is sent only when non-null.
        if (userId != null) {
            params.put("userId", userId);
        }
        if (type != null) {
            params.put("type", type);
        }
        if (size != null) {
            params.put("size", size);
        }
        request.startRequestResponseList("rest/wapi/avatar/@get/", params, "entry", listener);
    }
}
