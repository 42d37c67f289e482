/*
 * Builds query parameters for reading and updating character points and hands them to a fresh
 * request downloader on each call, which reports back through the caller's listener. Reads return
 * a list taken from the response's entry key, while the update returns a single item.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoCharaPoint {

    private static String PARAM_NAME_REQ_TYPE = "reqType";
    private static String PARAM_NAME_OPTIONAL = "optional";
    private static String PARAM_NAME_POINT_ID = "pointId";

    private static String RESPONSE_KEY_ENTRY = "entry";

    /**
     * Defaults both filters: reqType becomes all and optional is left out of the request.
     */
    public void getCharaPoint(BsmoOnRequestResultListener<BsmoResponseListObject> listener) {
        getCharaPoint(null, null, listener);
    }
    public void getCharaPoint(String reqType, Integer optional, BsmoOnRequestResultListener<BsmoResponseListObject> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        // A null or empty reqType falls back to all, so the reqType parameter is always sent.
        if (reqType != null && reqType.length() > 0) {
            params.put(PARAM_NAME_REQ_TYPE, reqType);
        } else {
            params.put(PARAM_NAME_REQ_TYPE, "all");
        }
        if (optional != null) {
            params.put(PARAM_NAME_OPTIONAL, String.valueOf(optional));
        }
        request.startRequestResponseList("rest/wapi/chara_point/@get/",params,RESPONSE_KEY_ENTRY,listener);
    }

    public void putCharapoint(String pointId, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        // A null pointId is simply omitted, and the null response key is passed straight through
        // to the item request.
        if (pointId != null) {
            params.put(PARAM_NAME_POINT_ID, pointId);
        }
        request.startRequestResponseItem("rest/wapi/chara_point/@put/",params,null,listener);
    }
}
