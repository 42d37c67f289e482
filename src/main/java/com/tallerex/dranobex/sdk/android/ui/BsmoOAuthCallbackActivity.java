/*
 * Activity reached by redirect after SNS or OAuth sign-in; it passes the callback address to
 * Dranobex and relays the result to the Activity that opened the dashboard. onCreate creates the
 * UI handler before super.onCreate, shows the callback layout, then sends addresses that start
 * with the configured callback scheme followed by "?done=" to twitterCallback and all other
 * addresses to oauthCallback. The overridden hooks forward to the recorded authorization Activity.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

//SNS、OAuthによるAuthorization完了後、リダイレクトにより実施さるAcitivity
public class BsmoOAuthCallbackActivity extends BsmoBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        BsmoHelpers.uiHandler = new Handler();

		// Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

	    setContentView(Dranobex.getSharedInstance().getResourceId(0, "layout", "bsmo_callback"));

		BsmoLogUtil.d("DranobexSDK", "BsmoOAuthCallbackActivity");

		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();

			String scheme = getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme")) + "://";

			if (uri != null) {
				if (uri.toString().startsWith(scheme + "?done=")) {
					BsmoLogUtil.d("DranobexSDK", "callback to " + uri);
					Dranobex.getSharedInstance().twitterCallback(uri, this);
				} else {
					Dranobex.getSharedInstance().oauthCallback(uri, this);
				}
			}
		}
	}

    @Override
    public void dranobexDidAuthorized() {
    	BsmoLogUtil.d("BsmoOAuthCallbackActivity dranobexDidAuthorized：" + BsmoHelpers.getAuthorizationActivity());

    	//ダッシュボードを開いたActivityへ認証完了を通知する
    	if (BsmoHelpers.getAuthorizationActivity() != null && BsmoHelpers.getAuthorizationActivity() != this) {
    		((BsmoBaseActivity)BsmoHelpers.getAuthorizationActivity()).dranobexDidAuthorized();
    	}
    }

    @Override
    public void dranobexCurrentUserChanged() {
    	// Like dranobexDidAuthorized: a login as another user ("userChanged" from oauthCallback) is told to the Activity that opened the dashboard.
    	if (BsmoHelpers.getAuthorizationActivity() != null && BsmoHelpers.getAuthorizationActivity() != this) {
    		((BsmoBaseActivity)BsmoHelpers.getAuthorizationActivity()).dranobexCurrentUserChanged();
    	}
    }
}
