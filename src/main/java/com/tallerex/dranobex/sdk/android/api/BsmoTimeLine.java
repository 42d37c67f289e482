/*
 * Posts short timeline messages and uploads images, starting a fresh downloader on each call. The
 * upload adapts the downloader's JSON callback into a string callback that carries only the
 * returned link.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BsmoTimeLine {
    public void postTimeLine(Integer tagId, String message, BsmoOnRequestResultListener<Boolean> listener) {
        // Messages are capped at 120 characters: 120 passes, while 121 or null fails with error -5
        // and status 0 and no request is made.
        if (message == null || message.length() > 120) {
            listener.onError(-5, 0);
            return;
        }
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        if (tagId != null) {
            params.put("tagId", tagId.toString());
        }
        params.put("message", message);
        request.startRequestResponseBoolean("rest/wapi/timeline/@post/", params, "result", listener);
    }

    public void uploadImg(String memberId, final String imgPath, final BsmoOnRequestResultListener<String> listener) {

        HashMap<String, String> params = new HashMap<String, String>();
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        if (memberId != null) {
            params.put("memberId", memberId);
        }
        // The image is passed as a file URI built from the given path.
        params.put("imageFile", "file://" + imgPath);
        request.startRequestResponseBodyJson("https://imgup.service.example/image/regist/timeline/", params, new BsmoOnRequestResultListener<JSONObject>() {
            @Override
            public void onError(int errorCode, int statusCode) {
                listener.onError(errorCode, statusCode);
            }
            @Override
            public void onResponse(int statusCode, JSONObject response) {
                try {
                    // A response without a string linkUrl throws JSONException, which is reported
                    // as error 999 together with the real status code.
                    listener.onResponse(statusCode, response.getString("linkUrl"));
                } catch (JSONException e) {
                    listener.onError(999, statusCode);
                }
            }
        });
    }
}
