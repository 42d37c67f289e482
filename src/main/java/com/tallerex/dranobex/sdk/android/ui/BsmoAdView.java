/*
 * Shows an ad inside a centered WebView. loadAd asks BsmoAd for the ad HTML, loads the returned
 * "html" entry into the WebView and keeps "linkUrl", then reports the outcome to the caller's
 * listener through mHandler. Both constructors run init, which creates the WebView and the
 * DefaultWebViewClient once and turns on JavaScript. The nested client handles taps on links
 * inside the ad: addresses that BsmoHelpers.isDranobexSite accepts open in the SDK's login/web
 * screen through BsmoDashboard.openUrl, and other addresses go to a browsable ACTION_VIEW intent.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tallerex.dranobex.sdk.android.api.BsmoAd;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

/**
 * 広告表示Viewです。
 * 広告はHTML要素として取得し、描画されます。
 */
public class BsmoAdView extends RelativeLayout
{
    private WebView mWebView;

    /**
     * Installed on the WebView by init; progressbar stays null unless a caller assigns it, and
     * when set it is hidden once loading finishes or fails.
     */
    public class DefaultWebViewClient extends WebViewClient
    {
        public ProgressBar progressbar;
        public void onPageFinished(WebView view, String url)
        {
            if (progressbar!=null)
            {
                progressbar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            // Any HTTP authentication challenge from the ad content is refused instead of asking
            // for credentials.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            BsmoLogUtil.d("DranobexSDK webview load", url);
            if (BsmoHelpers.isDranobexSite(url))
            {
                BsmoDashboard.openUrl(BsmoHelpers.getCurrentActivity(), url);
            }
            else
            {
                Uri		uri = Uri.parse(url);
                Intent	intent = new Intent(Intent.ACTION_VIEW, uri);
                // Clearing the component and selector keeps the intent implicit, so the system
                // picks a browsable handler for the address.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Relies on BsmoHelpers having a current Activity, which BsmoBaseActivity.onCreate
                // records.
                BsmoHelpers.getCurrentActivity().startActivity(intent);
            }
            // Returning true means the WebView never navigates by itself, so every link leaves the
            // ad view for another Activity.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            BsmoLogUtil.d("DranobexSDK webview error", String.format("%d %s %s", errorCode, description, failingUrl));

            if (progressbar!=null)
            {
                progressbar.setVisibility(View.GONE);
            }
        }
    }

    private String mLinkUrl;
    public DefaultWebViewClient mClient;
    /**
     * Created on the thread that constructs the view, so the listener callbacks posted through it
     * run on that thread.
     */
    Handler mHandler = new Handler();

    public BsmoAdView(Context context)
    {
        super(context);

        init(context);
    }

    public BsmoAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setGravity(Gravity.CENTER);

        // The null checks make init build the WebView and client only once per view.
        if (mWebView==null)
        {
            mWebView = new WebView(context);
            mWebView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            addView(mWebView);
        }

        if (mClient==null)
        {
            mClient = new DefaultWebViewClient();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mClient);
    }

    /**
     * 広告の取得をリクエストします。
     * @param prueId 広告のプレースID
     * @param listener リクエスト終了イベントリスナー
     */
    public void loadAd(String prueId, final BsmoOnRequestResultListener<Boolean> listener)
    {
        (new BsmoAd()).getAdHtml(prueId, new BsmoOnRequestResultListener<HashMap<String, String>>() {

            @Override
            public void onResponse(final int statusCode, HashMap<String, String> data) {
                final String html = data.get("html");
                mWebView.loadData(html, "text/html", null);
                mLinkUrl = data.get("linkUrl");

                mHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Success is reported as true with the server's status code, and the HTML
                        // content is not checked.
                        listener.onResponse(statusCode, true);
                    }
                });
            }

            @Override
            public void onError(final int errorCode, final int statusCode) {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        listener.onError(errorCode, statusCode);
                    }
                });
            }
        });
    }
}
