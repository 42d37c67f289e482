package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.api.Dranobex;

public class BsmoLoginActivity extends BsmoWebActivity
{
    public static  BsmoLoginActivity sharedInstance;

	@Override
	protected void shouldOverrideUrlLoadingApp(WebView view, String url)
	{
        if (url.startsWith("app://yes"))
        {
        	Dranobex.getSharedInstance().oauthAuthorization(this);
        	finish();
        }
        else if (url.startsWith("app://logined"))
        {
			Intent i = new Intent(getApplicationContext(), BsmoOAuthCallbackActivity.class);
			i.setData(Uri.parse(url));
			startActivity(i);
			finish();
        }
        else if (url.startsWith("app://no"))
        {
        	// Outside SDK mode, this screen stays open and the portal top opens in an outside
        	// viewer.
        	if (Dranobex.getSharedInstance().isSDK())
        	{
            	mDashboardClosed = true;
        		finish();
        	}
	        else
	        {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gameportal.example/m/"));
	            startActivity(intent);
	        }
		}
	}    
}
