/*
 * Registers the logged-in user's use of this app with the server. It builds the parameters from
 * two optional sources: the option string kept in the SDK's private shared preferences, and the
 * install key held by the shared Dranobex instance. Each is added only when present.
 */
package com.tallerex.dranobex.sdk.android.api;

import android.content.SharedPreferences;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import java.util.HashMap;

/**
 * アプリ利用登録
 */
public class BsmoAppUse {
    /**
     * ログインしたユーザのこのアプリの利用を登録する。
     * The option set by Dranobex.setAppUseOption and the install key are sent only when stored.
     */
    public void registAppUse(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
        // A missing preference reads back as null, which keeps the option key out of the request.
        String option = prefs.getString("PREF_APPLI_OPTION_KEY", null);
        if (option != null) {
            params.put("option", option);
        }
        // A null install key is likewise left out instead of being sent as an empty value.
        String installKey = Dranobex.getSharedInstance().getInstallKey();
        if (installKey != null) {
            params.put("installKey", installKey);
        }
        request.startRequestResponseItem("rest/wapi/app_use/@regist/", params, null, listener);
    }
}
