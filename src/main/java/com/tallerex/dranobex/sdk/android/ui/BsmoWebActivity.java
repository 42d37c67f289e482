package com.tallerex.dranobex.sdk.android.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoTimeLine;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A subclass can preset the public mUrl and mClient before onCreate. onCreate only fills each of
 * them when it is still null.
 */
public class BsmoWebActivity extends BsmoBaseActivity {

	/**
	 * Action name strings. goAction stores the name it is given in mAction and turns it into mUrl
	 * through BsmoDashboard.action2Url.
	 */
	public static final String ACTION_AVATAR = "avatar";

	public static final String ACTION_INFO = "info";

	public static final String ACTION_GAME = "game";

	public static final String ACTION_STORE = "store";

	public static final String ACTION_FAQ = "faq";

	public static final String ACTION_SETTING = "setting";
	public static final String ACTION_MYPAGE = "mypage";
	public static final String ACTION_APPCHECK = "app_check";

	/**
	 * Layout resource id chosen in onCreate. In SDK mode it is bsmo_webview, otherwise
	 * bsmo_pf_webview.
	 */
	public int layout;

	/**
	 * Last action name passed to setAction or goAction.
	 */
	public String mAction;

	/**
	 * When true, updateButtons hides the SDK close button. It starts from the "cantClose" intent
	 * extra and is forced to true when the login type is "requiredLogin".
	 */
	public boolean mCantClose;

	/**
	 * リクエストURL
	 */
	public String mUrl;

	/**
	 * WebViewClient that the class "{@link DefaultWebViewClient}"
	 */
	public DefaultWebViewClient mClient;

	/**
	 * カメラで撮影した画像の保存先URI
	 */
	private Uri mImageUri = null;

	/**
 	 * Whether the toolbar buttons are disabled or not
 	 */
	boolean mIsButtonDisable = false;

	/**
	 * define whether Dashboard closed or not
	 */
	boolean mDashboardClosed = false;

	/** デフォルトのUA */
	String mUserAgentDefault = null;

    /**
     * Every navigation goes to overrideUrlLoading, and the progress bar is hidden when a page
     * finishes or fails. progressbar is assigned in onCreate and may be null if the layout lacks
     * that view, so each use is guarded.
     */
    public class DefaultWebViewClient extends WebViewClient {

		public ProgressBar progressbar;

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself. Any load happens
			// inside overrideUrlLoading, usually with extra headers.
			overrideUrlLoading(view, url);
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The error is logged, then a localized alert is shown. The message is looked up by
			// resource name through getResourceId.
			BsmoLogUtil.d("DranobexSDK webview error", String.format("%d %s %s", errorCode, description, failingUrl));
			BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_open_page")));
			if (progressbar != null) {
				progressbar.setVisibility(View.GONE);
			}
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android accepts window features only before content is set, so this must come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		if (Dranobex.getSharedInstance().isSDK()) {
			layout = Dranobex.getSharedInstance().getResourceId(0, "layout", "bsmo_webview");
		} else {
			layout = Dranobex.getSharedInstance().getResourceId(0, "layout", "bsmo_pf_webview");
		}
		setContentView(layout);

		// setting webview
		WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The stock user agent is kept before it is overwritten. overrideUrlLoading restores it
		// for URLs that BsmoHelpers.isFacebookUrl accepts.
		mUserAgentDefault = webview.getSettings().getUserAgentString();
		BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
		BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webview.getSettings().getUserAgentString());

		// This custom agent stays in use until the Dranobex-site branch of overrideUrlLoading
		// switches it.
		webview.getSettings().setUserAgentString("Dranobex Dashboard Android");
		webview.setWebChromeClient(new WebChromeClient());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// A client is created only when a subclass has not already supplied one. Its override
		// re-sends form POST data on resubmission without prompting the user.
		if (mClient == null) {
			mClient = new DefaultWebViewClient() {
				@Override
				public void onFormResubmission(WebView view, Message dontResend, Message resend) {
					resend.sendToTarget();
				}
			};
		}
		// findViewById may return null here. That is why every progress bar use in this class
		// checks for null first.
		mClient.progressbar = (ProgressBar) findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "progressbar"));
		webview.setWebViewClient(mClient);
		// display start URL
		if (mUrl == null) {
			// A URL that is already set, for example by goAction, takes precedence over the "url"
			// extra.
			mUrl = getIntent().getStringExtra("url");
		}
		// If the extra is absent, the current field value is kept as the default.
		mCantClose = getIntent().getBooleanExtra("cantClose", mCantClose);

		// View sns login page
		if (getIntent().getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY",0) == 3) {
			// When the integer extra equals 3, the start URL is replaced by the SNS login action
			// URL.
			mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_SNS_LOGIN);
		}
		if ("requiredLogin".equals(Dranobex.getSharedInstance().getLoginType())) {
			mCantClose = true;
		}
		// Toolbar state is set before the first load, because the routing below can disable the
		// buttons again.
		updateButtons();
		// The start URL goes through the same router as later navigations, so it gets the same
		// header and scheme handling.
		overrideUrlLoading(webview, mUrl);

        // Returning true consumes every touch on the mask, so touches do not pass through to the
        // views beneath it.
        findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "maskForWebview")).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
	}

	/**
	 * @functionName Update webview button
	 * @causeTable 
	 *    1. isSetCloseButton = true => show close button
	 *    2. isCloseToolBar = true => hidden toolbar
	 *    3. (isDisableButton = true) OR NOT(isAuthorized = true) => button disable
	 */
    protected void updateButtons() {
    	// in case using SDK, change the display close button or not
    	if (Dranobex.getSharedInstance().isSDK()) {
    		// This applies only in SDK mode. The close button is hidden exactly when mCantClose is
    		// true.
    		int visible;
    		if (mCantClose) {
    			visible = View.GONE;
    		} else {
    			visible = View.VISIBLE;
    		}        	
    		findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "bsmo_btn_close")).setVisibility(visible);
    	}
    	// if isSetCloseButton is true then show the close button
    	if (getIntent().getBooleanExtra("isSetCloseButton", false)) {
   			findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "bsmoBtnClose")).setVisibility(View.VISIBLE);
    	}
    	// if isCloseToolBar is true then close the toolbar
    	if (getIntent().getBooleanExtra("isCloseToolBar", false)) {
   			findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "toolBar")).setVisibility(View.GONE);
    	}
		// Either an explicit extra or an unauthorized state disables the toolbar. The flag makes
		// the click handlers return early, and disableButton swaps the icons.
		if (getIntent().getBooleanExtra("isDisableButton", false) || !Dranobex.getSharedInstance().isAuthorized()){
    		mIsButtonDisable = true;
    		disableButton();
    	}
		else {
            // This clears the flag that onClickDashboard and onClickAppcheck check.
            mIsButtonDisable = false;
		}
    }
    
    /**
    * @function Make the buttons disable
    */
    private void disableButton() {
		// Only the images of the dashboard and app-check buttons change here. Blocking their
		// clicks relies on mIsButtonDisable.
		ImageButton imageButton;
		imageButton = (ImageButton)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnTbDashboard"));
		imageButton.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(0, "drawable", "btn_dashboard_disable")));

		imageButton = (ImageButton)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "btnTbAppCheck"));
		imageButton.setImageDrawable(getResources().getDrawable(Dranobex.getSharedInstance().getResourceId(0, "drawable", "btn_appcheck_disable")));
    }


    /**
     * BillingSupportedフラグをHTTPヘッダに追加する
    *
    * 課金取得処理がまだ行われていない場合はフラグを追加しない<br>
    * 課金未対応の場合は0を、対応している場合は1を渡す
    *
    * @return {HashMap} フラグ情報が含まれたHashMapインスタンス
    */
   private HashMap<String, String> createBillingHttpHeader() {
   	HashMap<String, String> map = new HashMap<String, String>();
       // This is a nullable Boolean, so the null check comes before any unboxing. Null means
       // billing has not been checked yet, and the returned map stays empty.
       Boolean isSupported = Dranobex.getSharedInstance().isSupportedBilling();

       //課金処理がまだ行われていない場合はフラグを立てずそのまま帰る
       if (isSupported != null){
       	String flag = "";
           if (isSupported){
           	flag = "1";
           } else {
           	flag = "0";
           }
           // For example, a supported billing state yields {"bsmobilling": "1"}, and an
           // unsupported one yields {"bsmobilling": "0"}.
           map.put("bsmobilling", flag);
           BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing=%s", flag));
       } else {
       	BsmoLogUtil.d("DranobexSDK", String.format("**Android Billing= 1/0"));
       }

       return map;
   }

	private HashMap<String, String> createDashBoardHttpHeader()
	{
		// These headers go with dashboard loads. The access token header is added only when a
		// token exists, while the other keys are always present.
		HashMap<String, String> map = new HashMap<String, String>();
		String accessToken = Dranobex.getSharedInstance().getAccessToken();
		if (accessToken != null) {
			map.put("accesstoken", accessToken);
		}
		map.put("bsmodashboard", "1");
		map.put("consumerkey", Dranobex.getSharedInstance().getConsumerKey());
		String deviceInfo = Build.MODEL;
		if (deviceInfo != null) {
			// For example, a model "ModelX" on API level 30 gives "ModelX, 30".
			map.put("bsmodeviceinfo", deviceInfo + ", " + Build.VERSION.SDK_INT);
		}
		map.put("sdkversion", "3.3.0");
		map.put("enablesnslogin", "1");
		map.put("enablesnsloginfacebook", "1");
		return map;
	}

    //お問い合わせAppsにセットするヘッダを生成する
    private HashMap<String, String> createContactAppHttpHeader() {
        // Each optional value is URL-encoded and added only when non-null. The result is merged
        // after the dashboard headers for contact-app pages.
        HashMap<String, String> map = new HashMap<String, String>();

        //AppID
        String bsmoGameId = BsmoHelpers.getCurrentActivity()
                .getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_app_id"));
        if (bsmoGameId != null) {
            // The app id string is fetched from the current activity's resources a second time for
            // the value.
            map.put("bsmogameid", BsmoHelpers.urlEncode(BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_app_id"))));
        }
        //GameUid
        if (Dranobex.getSharedInstance().contactAppParam.gameUid != null) {
            map.put("bsmogameuid", BsmoHelpers.urlEncode(Dranobex.getSharedInstance().contactAppParam.gameUid));
        }
        //NickName
        if (Dranobex.getSharedInstance().contactAppParam.nickname != null) {
            map.put("bsmonickname", BsmoHelpers.urlEncode(Dranobex.getSharedInstance().contactAppParam.nickname));
        }
        //QuestionType
        if (Dranobex.getSharedInstance().contactAppParam.questionType != null
                && Dranobex.getSharedInstance().contactAppParam.questionType.size() != 0) {
            // The question types are joined with commas before encoding, so ["a","b"] becomes
            // "a,b" and then its encoded form.
            map.put("bsmoquestiontypes", BsmoHelpers.urlEncode(BsmoHelpers.changeArrayToText(Dranobex.getSharedInstance().contactAppParam.questionType, ",")));
        }
        //GameVersion
        if (Dranobex.getSharedInstance().contactAppParam.gameVersion != null) {
            map.put("bsmogameversion", BsmoHelpers.urlEncode(Dranobex.getSharedInstance().contactAppParam.gameVersion));
        }
        //OSVersion
        if (BsmoHelpers.getOSVersion() != null) {
            map.put("osversion", BsmoHelpers.urlEncode(BsmoHelpers.getOSVersion()));
        }
        //DeviceName
        if (BsmoHelpers.getDeviceName() != null) {
            map.put("devicename", BsmoHelpers.urlEncode(BsmoHelpers.getDeviceName()));
        }

        return map;
    }
	private boolean overrideUrlLoading(WebView webview, String url) {
		BsmoLogUtil.d("DranobexSDK", "webview load = " + url);
		// This map is shared by the branches that send headers. Branches that call loadUrl(url)
		// without it send no extra headers.
		HashMap<String, String> map = new HashMap<String, String>();

		if (url.startsWith("mailto:")) {
			// メール投稿
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			// An external mail app composes the message, and the WebView loads nothing.
			startActivity(intent);
			return true;
		}

		if (url.startsWith("tel:")){
			// 電話発信
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
			return true;
		}
		if (url.startsWith("market://")) {
			// do startActivity for ACTION_VIEW intent
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		}

		// dranobex dashboard
		if (url.startsWith("file://")) {
			if (url.startsWith("file:///m/dashboard/")) {
				map.putAll(createBillingHttpHeader());
				map.putAll(createDashBoardHttpHeader());
				StringBuffer sb = new StringBuffer();

				sb.append("https://");
				sb.append("www.sdk-portal.example");
				sb.append(url.replaceFirst("file://", ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(sb.toString(), map);

			} else if (url.startsWith("file:///m/")) {
				StringBuffer sb = new StringBuffer();

				sb.append("http://");
				sb.append("www.sdk-portal.example");
				sb.append(url.replaceFirst("file://", ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(sb.toString(), map);
			} else {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				// Any other file URL loads unchanged with no headers.
				webview.loadUrl(url, map);
			}
			return true;
		}

		// app://-----------------------------------------------------------
		if (url.startsWith("app://")) {
			if (url.startsWith("app://image")) {
				// The full URL is passed along, so saveURLParams can later store its query part
				// for the upload callback.
				showImageUploadDialog(url);
			} else {
				shouldOverrideUrlLoadingApp(webview, url);
			}
			return true;
		}

		String dranobexCallbackSchemePrefix = this.getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme")) + "://";
		if (url.startsWith(dranobexCallbackSchemePrefix)) {
			if (url.startsWith(dranobexCallbackSchemePrefix + "callback")) {
				Uri uri = Uri.parse(url);
				// The OAuth callback URL is handed to Dranobex for token handling.
				Dranobex.getSharedInstance().oauthCallback(uri, this);
			} else if (url.startsWith(dranobexCallbackSchemePrefix + "?done=")) {
				//お問い合わせAppsの完了案内の場合
				map.putAll(createBillingHttpHeader());
				map.putAll(createDashBoardHttpHeader());
				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.sdk-portal.example");
				sb.append(url.replaceFirst(Pattern.quote(dranobexCallbackSchemePrefix + "?done="), ""));
				BsmoLogUtil.d("DranobexSDK replaced url", sb.toString());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(sb.toString(), map);

			} else {
				// close Dranobex Dashboard activity
				if (Dranobex.getSharedInstance().isSDK()){
					mDashboardClosed = true;
					finish();
				}
			}
			return true;
		}

		// Access token missed or invalid accesstoken -------------------------------------------------------
		if (0 <= url.indexOf("/m/dashboard/") && BsmoHelpers.isDranobexSite(url)) {
			// The invalid page itself is never loaded. The session is cleared, the toolbar is
			// disabled, and the login dashboard is opened instead.
			if (0 <= url.indexOf("/m/dashboard/invalid.htm")) {
				// アクセストークンが無効
				BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")));
				BsmoHelpers.logout();
				mIsButtonDisable = true;
				disableButton();

				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), BsmoDashboard.ACTION_LOGIN, false);
			} else {
				map.putAll(createBillingHttpHeader());
				map.putAll(createDashBoardHttpHeader());
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(url, map);
			}

			return true;
		}
		
		// loading Dranobex site
		if (BsmoHelpers.isDranobexSite(url)) {
			// The view is found by id rather than taken from the parameter. The settings below
			// apply before any load in this branch.
			WebView webv = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
			// 拡大率
			webv.getSettings().setLoadWithOverviewMode(true);
			webv.getSettings().setUseWideViewPort(true);
			// Overview mode and a wide viewport with the smallest initial scale let the page be
			// zoomed out to fit its full width.
			webv.setInitialScale(1);

			if (BsmoHelpers.isFacebookUrl(url)) {
				// These URLs get the stock agent back. Every other Dranobex URL resets it to the
				// custom dashboard agent.
				webv.getSettings().setUserAgentString(mUserAgentDefault);
				BsmoLogUtil.d("mUserAgentDefault = " + mUserAgentDefault);
				BsmoLogUtil.d("webview.getSettings().getUserAgentString() = " + webv.getSettings().getUserAgentString());
			} else {
				webv.getSettings().setUserAgentString("Dranobex Dashboard Android");
			}
			// logout page
			if (0 <= url.indexOf("/m/login/logout.htm")
					&& Dranobex.getSharedInstance().isAuthorized()) {
				// ログアウトページ、かつ認証済みている場合はステータスを変更する
				BsmoHelpers.logout();				
				// The logout page counts here only while authorized. An unauthorized visit falls
				// through to the later branches and usually loads without headers.
				mIsButtonDisable = true;
				disableButton();
				
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(url);

			} 
			// login page
			else if (url.endsWith("/m/login/")
					|| url.endsWith("/m/login/index.htm")) {
				// ログインページが読み込まれた場合、トークン情報とステータスをクリアする
				BsmoHelpers.logout();				
				// The login page is not loaded in this view. Tokens are cleared and
				// BsmoDashboard.go opens the login action.
				mIsButtonDisable = true;
				disableButton();

				BsmoDashboard.go(BsmoHelpers.getCurrentActivity(), BsmoDashboard.ACTION_LOGIN, false);
			}
			// withdrawal complete page
			else if (url.endsWith("/m/withdrawal/complete.htm")) {
				// 退会完了ページの場合はステータスを変更する
				BsmoHelpers.logout();				
				mIsButtonDisable = true;
				disableButton();
				
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(url);

			}
			// profile update page
			else if (url.endsWith("/m/myprofile/complete.htm")) {
				// updateProfile requests the profile asynchronously while the completion page
				// loads.
				updateProfile();
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(url);

			}
			// login2 page
			else if (0 <= url.indexOf("/m/login/index2.htm")){
				map.putAll(createBillingHttpHeader());
				map.putAll(createDashBoardHttpHeader());
				// This branch shows no progress bar, unlike most other loads.
				webview.loadUrl(url, map);

			}
			// contact_app page
			else if(0 <= url.indexOf("/m/contact_app/")) {
				map.putAll(createDashBoardHttpHeader());
				map.putAll(createContactAppHttpHeader());
				// Only the header names are logged, not their values.
				BsmoLogUtil.d("contact_app", "contact_app.header=" + map.keySet());
				webview.loadUrl(url, map);

			}
			// newwindowパラメータ付きのURLは外部で開く
			else if(BsmoHelpers.parseUrlParams(url).containsKey("newwindow")) {
				// Any URL with a "newwindow" parameter opens in an external app, whatever its
				// value.
				Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
	 			startActivity(i);
			}
			else {
				if (mClient.progressbar != null) {
					// The "alert_access_token" extra is only read when a progress bar exists.
					boolean aIsAlertAccessToken = getIntent().getBooleanExtra("alert_access_token", false);
					if(aIsAlertAccessToken){
						BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")));
					}
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				webview.loadUrl(url);
			}

			return true;
		}

		// Non-Dranobex web URLs and unknown schemes are handed to whatever app handles
		// ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
		startActivity(intent);

		return true;
	}

	public void onClickBack(View view) {
		// With buttons disabled, back finishes the activity instead of moving through history.
		// mDashboardClosed is not set on this path, so no close notification is posted.
		if (getIntent().getBooleanExtra("isDisableButton", false)){
			//activityを終了
			finish();
		} else {
			WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
			webview.goBack();
		}
	}

	public void onClickReload(View view) {
		WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
		// false clears only the in-memory cache, leaving disk files, before reloading the current
		// page.
		webview.clearCache(false);
		webview.reload();
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}
		
	}

	public void onClickDashboard(View view) {
		//タスクバーのボタンが有効ではない時、ボタンのアクションは無視
		if (mIsButtonDisable) return;
		// The press is ignored while mIsButtonDisable is set. Otherwise go refreshes the toolbar
		// and routes the action URL.
		mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_DASHBOARD_TOP);
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}
		go(mUrl);
	}
	public void onClickAppcheck(View view) {
		//タスクバーのボタンが有効ではない時、ボタンのアクションは無視
		if (mIsButtonDisable) return;
		mUrl = BsmoDashboard.action2Url(BsmoDashboard.ACTION_APPSCHECK);
		if (mClient.progressbar != null) {
			mClient.progressbar.setVisibility(View.VISIBLE);
		}
		go(mUrl);
	}

	public void onClickContactApp(View view) {
		WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
		String url = "https://www.sdk-portal.example/m/contact_app/input.htm";
		// This goes through the router, so the contact-app headers are attached when the URL
		// passes isDranobexSite.
		overrideUrlLoading(webview, url);
	}

    public void go(String url) {
        // mUrl is kept in step with what is shown. updateButtons runs before routing, so a route
        // that disables the toolbar wins.
        mUrl = url;
        WebView webview = (WebView) findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
		updateButtons();
		overrideUrlLoading(webview, url);
    }
    /**
     * [閉じる]
     * @param view ToolBar's images
     */
    public void onClickResume(View view) {
    	// Marking the close as deliberate makes onDestroy post "dashboardClosed".
    	mDashboardClosed = true;
    	finish();
    }



	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BsmoLogUtil.d("DranobexSDK Event", "onActivityResult");
		BsmoLogUtil.d("DranobexSDK DEBUG", "requestCode=" + requestCode + "," + "resultCode=" +resultCode);

		// 11 is the gallery request and 22 is the camera request, matching showImageUploadDialog.
		// Cancelled results do nothing and leave the progress bar as it was.
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				// The gallery returns the chosen image as data's URI.
				Uri imgPath = data.getData();
				if (imgPath == null) {
					BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
					BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
					return;
				}
				uploadImg(imgPath);
			}
		} else if (requestCode == 22) {
			if(resultCode == RESULT_OK) {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.VISIBLE);
				}
				// If the field is empty, as after this activity is recreated while the camera is
				// open, the URI saved in preferences before launch is used.
				if (mImageUri == null) {
					SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
					String cameraPath = pref.getString("camera_uri", null);
					if (cameraPath == null) {
						BsmoLogUtil.d("DranobexSDK DEBUG", "imgPath is null...");
						BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
						return;
					} else {
						mImageUri = Uri.parse(cameraPath);
					}
				}

				BsmoLogUtil.d("DranobexSDK selected image", mImageUri.getPath());
				uploadImg(mImageUri);
			}
		}
    }

	protected void shouldOverrideUrlLoadingApp(WebView webview, String url) {
		// override this method
	}
	
	protected void showImageUploadDialog(final String aRequestUrl) {
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		builder.setTitle(getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_title_image_upload")));
		CharSequence[] items = new CharSequence[] { 
				getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_take_picture")), 
				getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_select_gallery")), 
				getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_confirm_btn_cancel")) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.gc();
				// which is the index into items: 0 means take a picture, 1 means pick from the
				// gallery, and 2 means cancel.
				switch (which) {
					case 0: { 
							// Capturing needs mounted external storage. Without it, a toast is
							// shown and no activity starts.
							if (!BsmoHelpers.isMountedSD()) {
								BsmoHelpers.toast(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_not_mounted_sd"));
								return;
							}
							// The link's query is saved before launch so uploadImg can find the
							// callback once the result arrives.
							saveURLParams(aRequestUrl);
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, "tmp.jpg");
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							// An empty MediaStore entry is created, and its URI is given to the
							// camera as the output target.
							mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
							Intent in = new Intent();
							in.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							in.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
							SharedPreferences.Editor editor = BsmoHelpers.getSharedPreferencesPrivate().edit();
							editor.putString("camera_uri", mImageUri.toString());
							// commit writes synchronously, so the URI is stored before the camera
							// activity starts.
							editor.commit();
							startActivityForResult(in, 22);
							break; 
					}
					case 1: { 
							saveURLParams(aRequestUrl);
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							// setAction replaces ACTION_PICK, so the intent ends up as GET_CONTENT
							// for openable images.
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							startActivityForResult(intent, 11);
							break; 
					}
					case 2: {
							dialog.cancel();
							break; 
					}
				}
			}
		});
		
		AlertDialog dialog =builder.create();
		dialog.show();
	}

	private void saveURLParams(String aRequestURL) {
		String params = aRequestURL.substring(11);
		SharedPreferences.Editor edit = BsmoHelpers.getSharedPreferencesPrivate().edit();
		edit.putString("bsmo_img_upload_params", params);
		edit.commit();
	}

	protected void uploadImg(Uri uri) {
		SharedPreferences localPref = BsmoHelpers.getSharedPreferencesPrivate();
		String userId = localPref.getString("userId", null);
		// The upload needs a URI and a stored userId. On failure the user is alerted and the
		// progress bar is hidden.
		if (uri == null || uri.toString().length() == 0 || userId == null) {
			BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. Required parameter was gone!");
			BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
			if (mClient.progressbar != null) {
				mClient.progressbar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		
		String[] proj = { MediaStore.Images.Media.DATA };
		// The content URI is resolved to a file path through the MediaStore DATA column.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor == null) {
			BsmoLogUtil.d("DranobexSDK DEBUG", "Image cursor is null...");
			BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
			if (mClient.progressbar != null) {
				mClient.progressbar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row is read.
		cursor.moveToFirst();
		
		String imgPath = cursor.getString(column_index);
		BsmoLogUtil.d("DranobexSDK TL uploadImg", "imgPath=" + imgPath);
		// makeBitmap returns either the original path or a resized cache file path.
		String imgBitmapPath = makeBitmap(imgPath);
		
    	if (imgBitmapPath == null) {
    		BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. makeBitmap() was failed.");
    		BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
    		if (mClient.progressbar != null) {
    			mClient.progressbar.setVisibility(View.INVISIBLE);
    		}
    		return;
    	}
		HashMap<String, String> params = BsmoHelpers.parseUrlParams(localPref.getString("bsmo_img_upload_params", null));
		// Without a stored callback, the image still uploads, but the page is not told its link.
		final String callback = (params == null) ? null : params.get("callback");
		new BsmoTimeLine().uploadImg(userId, imgBitmapPath, new BsmoOnRequestResultListener<String>() {
			public void onResponse(int statusCode, String linkUrl) {
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.INVISIBLE);
				}
				// ページのcallback関数に画像のURLを渡す
				if (callback != null) {
					WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
					// For example, callback "onImg" and link "L" run "javascript:onImg('L')" in
					// the page.
					webview.loadUrl("javascript:" + callback + "('" + linkUrl + "')");
				}
			}

			public void onError(int errorCode, int statusCode) {
				BsmoLogUtil.d("DranobexSDK DEBUG", "uploadImg failed. errorCode=" + errorCode + ", statusCode=" + statusCode);
				BsmoHelpers.alert(null, getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_img_upload")));
				if (mClient.progressbar != null) {
					mClient.progressbar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * 800を超える画像を縮小・回転してキャッシュに保存する
	 * @param aImgPath 元画像のパス
	 * @return 使用する画像のパス、失敗時はnull
	 */
	private String makeBitmap(String aImgPath) {
		System.gc();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the dimensions are read into opt, and no pixels are
		// allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aImgPath, opt);
		// Images no larger than 800 on both sides skip processing, and their original path is
		// returned.
		if (opt.outHeight > 800 || opt.outWidth > 800) {
						
			BitmapFactory.Options option = new BitmapFactory.Options();
			// A sample size of 2 halves each side while decoding, so 3000x2000 decodes as
			// 1500x1000.
			option.inSampleSize = 2;
			opt.inPurgeable = true;
			option.inPurgeable = true;
			
			Bitmap imgRef = BitmapFactory.decodeFile(aImgPath, option);
			BsmoLogUtil.d("DranobexSDK", "img width=" + imgRef.getWidth() + " height=" + imgRef.getHeight());

			int degree = BsmoHelpers.getRotateDegree(aImgPath);
			Matrix m = new Matrix();
			m.postRotate(degree);
			// The decode filled option.outWidth and outHeight with the sampled size. The rotation
			// uses the degree from BsmoHelpers.getRotateDegree.
			Bitmap realImage = Bitmap.createBitmap(imgRef, 0, 0, option.outWidth, option.outHeight, m, true);
						
			// 最大サイズの800のがわにあわせる
			Bitmap resizeImg = null;
			// The longer side becomes 800 and integer division truncates the other. For example,
			// 1000x1500 gives 533x800 and 1500x1000 gives 800x533, while 900x600 samples to
			// 450x300 and is scaled back up to 800x533.
			if (realImage.getHeight() > realImage.getWidth()) {
				int scaleWidth = 800 * realImage.getWidth() / realImage.getHeight();
				resizeImg = Bitmap.createScaledBitmap(realImage, scaleWidth, 800, true);
			} else {
				int scaleHeight = 800 * realImage.getHeight() / realImage.getWidth();
				resizeImg = Bitmap.createScaledBitmap(realImage, 800, scaleHeight, true);
			}
			
			String captureFilePath = BsmoHelpers.getResizeImgCacheFilePath();
			
			File file = new File(captureFilePath);
			if (!file.exists()) {
				// mkdirs creates the cache directory when it is missing.
				file.mkdirs();
			}

	    	FileOutputStream os = null;
	    	try {
	    		// The output always goes to the same "tmp.jpg" name in the cache directory,
	    		// replacing the previous one.
	    		captureFilePath += "tmp.jpg";
	    		file = new File(captureFilePath);
	    		os = new FileOutputStream(file);
	    		resizeImg.compress(Bitmap.CompressFormat.JPEG, 100, os);
	    		os.close();
	    		// On success, the cache file path is returned in place of the source path.
	    		aImgPath = captureFilePath;
	    		
	    	} catch (Exception e) {
				BsmoLogUtil.e("BsmoWebActivity::makeBitmap", e.toString());
	    		// Any exception while writing turns the result into null, which uploadImg reports
	    		// as a failed upload.
	    		aImgPath = null;
	    		if (os != null) {
	    			try { os.close(); } catch (IOException ignored) { }
	    		}
			}
		}
		return aImgPath;
	}

	
	/**
	 * アクションを設定する.
	 */
	public void setAction(String action) {
		this.mAction = action;
	}

	public void goAction(String action) {
		setAction(action);
		// Nothing is loaded here. onCreate routes mUrl if it is already set when the activity is
		// created.
		mUrl = BsmoDashboard.action2Url(action);
	}

	
	/**
	 * if push the back key, go back in the webview or close the dashboard
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves through page history via onClickBack, which finishes instead when
		// isDisableButton is set. With no history left, the activity closes as a deliberate close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView webview = (WebView)findViewById(Dranobex.getSharedInstance().getResourceId(0, "id", "webview"));
			if (webview.canGoBack()) {
				onClickBack(null);
			} else {
				mDashboardClosed = true;
				this.finish();
			}
			
			return true;
		}
		// Other keys keep the default behavior.
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public void onRestart() {
		super.onRestart();
		System.gc();
	}



	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	private void updateProfile() {
		SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
		
		String accessToken = pref.getString("access_token", null);
		// The profile is fetched only when an access token is stored.
		if (accessToken != null) {
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accessToken", accessToken);
			params.put("consumerKey", BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));
			BsmoRequestDownloader downloader = new BsmoRequestDownloader();

			String url = "rest/wapi/person/@me/@self/";
			
			downloader.startRequestResponseItem(url, params, "entry",  
					new BsmoOnRequestResultListener<HashMap<String, String>>() {

				public void onResponse(int code, HashMap<String, String> response) {
					if( code == HttpURLConnection.HTTP_OK ) {
						// Only an HTTP 200 response replaces the current user. Other codes and
						// errors are just logged.
						Dranobex.getSharedInstance().setCurrentUser(new BsmoUser(response));
					} else {
						BsmoLogUtil.d("DranobexSDK", "statusCode=" + code);
					}
				}

				public void onError(int errorCode, int statusCode) {
					BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only closes marked through mDashboardClosed post the notification, not every destroy.
		if(mDashboardClosed)
		{
			BsmoNotificationCenter.getSharedInstance().postNotification("dashboardClosed");
		}
	}
	
	@Override
	public void dranobexDidAuthorized()
	{
		// The call is forwarded to the activity that opened the dashboard. It is skipped when that
		// activity is this one, since calling itself would recurse without end.
		BsmoLogUtil.d("BsmoWebActivity dranobexDidAuthorized：" + BsmoHelpers.getAuthorizationActivity());
		// Told to the Activity that opened the dashboard, never back to this screen.
		if (BsmoHelpers.getAuthorizationActivity() != null && BsmoHelpers.getAuthorizationActivity() != this) {
			((BsmoBaseActivity)BsmoHelpers.getAuthorizationActivity()).dranobexDidAuthorized();
		}
	}

	/**
	 * Same forwarding and self-check as dranobexDidAuthorized, so the opener also learns of user
	 * changes.
	 */
	@Override
	public void dranobexCurrentUserChanged()
	{
		// Like dranobexDidAuthorized: a logout or a login as another user in the dashboard reaches the game.
		if (BsmoHelpers.getAuthorizationActivity() != null && BsmoHelpers.getAuthorizationActivity() != this) {
			((BsmoBaseActivity)BsmoHelpers.getAuthorizationActivity()).dranobexCurrentUserChanged();
		}
	}
}
