/*
 * Sends a feedback message after checking its length, and reports a boolean read from the
 * response's result key.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

public class BsmoFeed {
    public void requestFeed(String feedMsg, String closed, BsmoOnRequestResultListener<Boolean> listener) {
        // A null message or one over 1000 characters fails at once with error -5 and status 0,
        // before any request is made.
        if (feedMsg == null || feedMsg.length() > 1000) {
            listener.onError(-5, 0);
            return;
        }
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        if (feedMsg != null) {
            params.put("feedMsg", feedMsg);
        }
        if (closed != null) {
            params.put("closed", closed);
        }
        request.startRequestResponseBoolean("rest/wapi/feed/", params, "result", listener);
    }
}
