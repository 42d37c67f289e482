package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

/**
 * インストールキーの発行
 */
public class BsmoIssueInstall {
    /**
     * Sends no parameters of its own. The reply comes back as a single item map, whose
     * "installKey" the caller stores under PREF_INSTALL_KEY.
     */
    public void issueInstall(BsmoOnRequestResultListener<HashMap<String, String>> listener) {
        BsmoRequestDownloader request = new BsmoRequestDownloader();
        HashMap<String, String> params = new HashMap<String, String>();
        request.startRequestResponseItem("rest/wapi/install/@issue/", params, null, listener);
    }
}
