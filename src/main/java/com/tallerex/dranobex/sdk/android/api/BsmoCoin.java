/*
 * Wraps the coin reference and coin spend endpoints: each call fills a parameter map, skipping
 * null values, and starts a new downloader that delivers a single-item map to the listener.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoCoin {

    public void getCoinRef(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        request.startRequestResponseItem("rest/wapi/coin/@ref/", params, null, listener);
    }

    /**
     * Spends without a coin amount, so the coin parameter is not sent.
     */
    public void putCoinSpend(String rid, String description, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        requestCoinSpend(rid, null, description, listener);
    };

    public void putCoinSpend(String rid, Integer coin, String description, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        requestCoinSpend(rid, coin, description, listener);
    };

    /**
     * Both public overloads end here; for example rid r1, coin 5 and a null description send only
     * coin=5 and rid=r1.
     */
    private void requestCoinSpend(String rid, Integer coin, String description, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        if (coin != null) {
            params.put("coin", coin.toString());
        }
        if (rid != null) {
            params.put("rid", rid);
        }
        if (description != null) {
            params.put("description", description);
        }
        request.startRequestResponseItem("rest/wapi/coin/@spend/", params, null, listener);
    }
}
