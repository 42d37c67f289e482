/*
 * Central login and session state for the host app, kept as a single shared instance whose access
 * token, login type and cached user mirror values in private shared preferences. The constructor
 * subscribes to notification-center events and forwards most of them to the current activity as
 * callbacks on BsmoBaseActivity. A typical run calls initialize, then authorization, which either
 * rebuilds the cached user from stored values or opens the dashboard login screen.
 * oauthAuthorization sends the user to the browser login page, and oauthCallback handles the
 * redirect: it fetches the profile, stores the token and user, registers app use and then launches
 * the host's callback activity.
 */
package com.tallerex.dranobex.sdk.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

@SuppressWarnings("unused")
public class Dranobex {

	/**
	 * Created lazily by getSharedInstance and reused for the rest of the process.
	 */
	private static Dranobex mDranobex = null;

	/**
	 * Used only by oauthCallback to fetch the profile of the newly issued token.
	 */
	private BsmoRequestDownloader mRequests = new BsmoRequestDownloader();

	private String mConsumerkey;
	private String mAccessToken;

	private BsmoUser mCurrentUser;
	private Boolean mSupportedBilling;
	private String  mLoginType;

	/**
	 * Stays true unless initialize finds that the host package name starts with the SDK's own app
	 * prefix.
	 */
	private boolean mIsSDK = true;

	public BsmoContactAppObject contactAppParam;
	/**
	 * Both flags are reset to false just before the callback activity or the web activity is
	 * started.
	 */
	public boolean needDashboardLogin;
	public boolean needDashboardAppTop;

	/**
	 * Runs once, from the first getSharedInstance call, so each observer is registered a single
	 * time. The authError handler logs out, shows an alert built from a string resource, and
	 * starts a required login when the alert is dismissed. It assumes a current activity is set,
	 * because getString is called on it without a null check.
	 */
	private Dranobex() {
		BsmoNotificationCenter.getSharedInstance().addObserver(this, "authError", new Runnable() {
			@Override
			public void run() {
				BsmoLogUtil.d("DranobexSDK", "Auth error アクセストークン削除");
				BsmoHelpers.logout();
				BsmoHelpers.alert(null, BsmoHelpers.getCurrentActivity().getString(getSharedInstance().getResourceId(0, "string", "bsmo_error_invalid_accesstoken")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						authorization(BsmoHelpers.getCurrentActivity(), "requiredLogin");
					}
				});
			}
		});

		BsmoNotificationCenter.getSharedInstance().addObserver(this, "PFversionError", new Runnable() {
			@Override
			public void run() {
				// The cast requires the current activity to extend BsmoBaseActivity; the same
				// holds for the handlers below.
				if(BsmoHelpers.getCurrentActivity() != null) {
					((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexPFVersionUpRequest();
				}
			}
		});

		BsmoNotificationCenter.getSharedInstance().addObserver(this, "userChanged", new Runnable() {
			@Override
			public void run() {
				if(BsmoHelpers.getCurrentActivity() != null) {
					((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexCurrentUserChanged();
				}
			}
		});

		BsmoNotificationCenter.getSharedInstance().addObserver(this, "dashboardClosed", new Runnable() {
			@Override
			public void run() {
				if(BsmoHelpers.getCurrentActivity() != null) {
					((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexDashBoardClosed();
				}
			}
		});

		BsmoNotificationCenter.getSharedInstance().addObserver(this, "completeAuth", new Runnable() {
			@Override
			public void run() {
				if(BsmoHelpers.getCurrentActivity() != null) {
					((BsmoBaseActivity)BsmoHelpers.getCurrentActivity()).dranobexDidAuthorized();
				}
			}
		});
	}

	/**
	 * The init flag records whether this call created the instance. authorization then runs
	 * outside the lock, after mDranobex has been assigned, so its own calls to getSharedInstance
	 * return the existing object instead of creating another. Because the login mode passed is
	 * null, the stored login type decides whether the dashboard opens; with the default "login" it
	 * does not.
	 */
	public static Dranobex getSharedInstance() {
		boolean init = false;

		if(mDranobex == null) {
			synchronized(Dranobex.class) {
				if(mDranobex == null) {
					mDranobex = new Dranobex();
					init = true;
				}
			}
		}
		if(init) {
			// 初回生成時に認証状態を読み込む
			getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(), null);
		}
		return mDranobex;
	}

	/**
	 * The result depends only on mAccessToken. If no user is cached, one is rebuilt from the
	 * stored userId and nickname, either of which may be null. getMySelf is started with an empty
	 * listener, and its result is not waited for.
	 */
	public boolean isAuthorized() {
		if(mAccessToken == null) {
			// アクセストークンが無い場合。
			return false;
		}

		if(mCurrentUser == null) {
			SharedPreferences shared = BsmoHelpers.getSharedPreferencesPrivate();
			String userId = shared.getString("userId", null);
			String nickname = shared.getString("nickname", null);
			HashMap<String, String> valueDict = new HashMap<String, String>();
			valueDict.put("id", userId);
			valueDict.put("nickname", nickname);
			mCurrentUser = new BsmoUser(valueDict);
		}
		mCurrentUser.getMySelf(new BsmoOnRequestResultListener<HashMap<String,String>>(){
			@Override
			public void onResponse(int statusCode, HashMap<String, String> responseObject) {
			}
			@Override
			public void onError(int errorCode, int statusCode) {
			}
		});
		return mAccessToken != null;
	}

	public void initialize(Activity activity, Bundle savedState) {
		BsmoHelpers.setCurrentActivity(activity);
		// For example, a host package "com.tallerex.dranobex.android.app" sets mIsSDK to false,
		// while any other prefix leaves it true.
		mIsSDK = !activity.getPackageName().startsWith("com.tallerex.dranobex.android");

		// Read from the string resource only once, so later calls keep the first key.
		if(mConsumerkey == null) {
			mConsumerkey = activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key"));
		}

		if(savedState != null) {
			initializeImpl(savedState);
		}
	}
	private void initializeImpl(Bundle savedState) {
		restore(savedState);
	}

	/**
	 * Reloads the token and login type from preferences on every call. loginMode falls back to the
	 * stored type, which itself defaults to "login". The dashboard login opens only for
	 * "optionalLogin" or "requiredLogin", and only when no token is stored.
	 */
	public void authorization(Activity activity, String loginMode) {
		SharedPreferences shared = BsmoHelpers.getSharedPreferencesPrivate();
		mAccessToken = shared.getString("access_token", null);
		mLoginType = shared.getString("loginType", null);

		if(mLoginType == null){
			mLoginType = "login";
		}

		if(loginMode == null) {
			loginMode = mLoginType;
		}

		// When a token exists, the cached user is rebuilt from preferences, replacing the one
		// isAuthorized may have just created.
		if(isAuthorized()) {
			/// キャッシュユーザ生成
			String userId = shared.getString("userId", null);
			String nickname = shared.getString("nickname", null);
			HashMap<String, String> valueDict = new HashMap<String, String>();
			valueDict.put("id", userId);
			valueDict.put("nickname", nickname);
			mCurrentUser = new BsmoUser(valueDict);
			return;
		}

		if( "optionalLogin".equals(loginMode) || "requiredLogin".equals(loginMode) ){
			BsmoDashboard.go(activity, BsmoDashboard.ACTION_LOGIN);
		}
	}
	/**
	 * Shortcut that always asks for a required login.
	 */
	public void authorization(Activity activity) {
		authorization(activity, "requiredLogin");
	}
	/**
	 * Does nothing when a token is already stored. Otherwise it builds the login URL with the
	 * consumer key, a callback of the form "<scheme>://callback" from resources, and the SNS
	 * flags, then opens it with ACTION_VIEW so a browser handles it. The redirect back is
	 * processed by oauthCallback.
	 */
	public void oauthAuthorization(Activity activity) {

		if(isAuthorized()) {
			return;
		}

		Uri uri = Uri.parse("https://www.dranobex.jp/m/login/").buildUpon()
				.appendQueryParameter("consumer_key", activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")))
				.appendQueryParameter("callback_url", activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_callback_scheme")) + "://callback")
				.appendQueryParameter("enable_sns_login", "1")
				.appendQueryParameter("enable_sns_login_facebook", "1")
				.build();

		Log.d("dbg", "consumerKey=" + activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	// コールバック先に帰ってきた時に実行されるメソッド
	public void oauthCallback(final Uri callbackUri,final BsmoBaseActivity activity) {
		// アクセストークンを含むクエリはログに出さない
		BsmoLogUtil.d("DranobexSDK", String.format("oauthCallback %s", callbackUri.buildUpon().clearQuery().build()));

		// When no access_token is present, the callback activity is started without extras. The
		// sns value is only used later, to choose the extra passed on success.
		final String token = callbackUri.getQueryParameter("access_token");
		final String sns = callbackUri.getQueryParameter("sns");

		// success
		if(token != null) {

			HashMap<String, String> localQueries = new HashMap<String, String>();
			localQueries.put("accessToken", token);
			localQueries.put("consumerKey",BsmoHelpers.getCurrentActivity().getString(getSharedInstance().getResourceId(0, "string", "bsmo_consumer_key")));
			mRequests.startRequestResponseItem("rest/wapi/person/@me/@self/",
					localQueries,
					"entry",
					new BsmoOnRequestResultListener<HashMap<String, String>>() {
						@Override
						public void onError(int errorCode, int statusCode) {
							BsmoLogUtil.d("DranobexSDK", "oauthCallback onError " + errorCode + "," + statusCode);

							if(BsmoHelpers.getCurrentActivity() != null) {
								// エラーコード412以外は終了
								if(statusCode != HttpURLConnection.HTTP_PRECON_FAILED) {

									if(!BsmoHelpers.getCurrentActivity().isFinishing()){
										BsmoHelpers.getCurrentActivity().finish();
									}

								}
							}
						}
						@Override
						public void onResponse(int statusCode, final HashMap<String,String> responseObject) {
							// Only HTTP 200 counts as success; any other status just finishes the
							// current activity.
							if(statusCode == HttpURLConnection.HTTP_OK) {
								SharedPreferences shared = BsmoHelpers.getSharedPreferencesPrivate();

								// ログイン済みのアクセストークンがある場合はユーザー変更を通知
								String loginedAccessToken = shared.getString("access_token", null);
								// userChanged is posted before the old data is removed, and only
								// when a non-empty token was already stored. A first login
								// therefore does not trigger it.
								if(loginedAccessToken != null && loginedAccessToken.length() > 0){
									BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
								}

								// Clears the previous token, user keys and cookies, so that the
								// new values written below are the only ones left. commit writes
								// them synchronously, before app-use registration starts.
								removeUserInfo();

								SharedPreferences.Editor editor = shared.edit();
								editor.putString("access_token", token);
								editor.putString("userId", responseObject.get("id"));
								editor.putString("nickname", responseObject.get("nickname"));
								editor.commit();

								// The fields are kept in step with the values just committed.
								mAccessToken = token;
								mCurrentUser = new BsmoUser(responseObject);

								BsmoLogUtil.d("DranobexSDK", "oauthCallback onResponse "  + statusCode + "," + responseObject);

 								BsmoAppUse appUse = new BsmoAppUse();
								// If app-use registration fails, the user is logged out and the
								// activity is closed. On success, completeAuth is posted, the
								// activity is closed, and the callback activity is launched.
								appUse.registAppUse(new BsmoOnRequestResultListener<HashMap<String,String>>() {
									@Override
									public void onError(int errorCode, int statusCode) {
										BsmoLogUtil.d("DranobexSDK", "app_use onError " + errorCode + "," + statusCode);
										BsmoHelpers.logout();

										if(BsmoHelpers.getCurrentActivity() != null) {
											if(!BsmoHelpers.getCurrentActivity().isFinishing()){
 												BsmoHelpers.getCurrentActivity().finish();
											}

										}
									}
									@Override
									public void onResponse(int statusCode, HashMap<String,String> responseObject) {
										BsmoLogUtil.d("DranobexSDK", "app_use onResponse");
										BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");

										if(BsmoHelpers.getCurrentActivity() != null) {

											if(!BsmoHelpers.getCurrentActivity().isFinishing()){
 												BsmoHelpers.getCurrentActivity().finish();
											}
										}

										// sns equal to "1" yields 3, which startCallBackActivity
										// turns into the SNS login extra. Any other value yields
										// null, and no extra is added.
										Integer result = null;
										if("1".equals(sns)){
											result = Integer.valueOf(3);
										}

										startCallBackActivity(activity,result);
									}

								});
							}
							else {
								BsmoLogUtil.d("DranobexSDK", "statusCode=" + statusCode);
								if(BsmoHelpers.getCurrentActivity() != null) {
									if(!BsmoHelpers.getCurrentActivity().isFinishing()){
										BsmoHelpers.getCurrentActivity().finish();
									}

								}
							}
						}
					});
		}
		else {
			// エラーの場合
			startCallBackActivity(activity,null);
		}
	}

	/**
	 * Passes the full callback URI as the "url" extra to BsmoWebActivity in a new task. It then
	 * finishes whatever activity was current when the call started.
	 */
	public void twitterCallback(final Uri callbackUri,BsmoBaseActivity activity){
		// Captured before startActivity so that the activity finished afterwards is the one that
		// was current on entry.
		Activity currentActivity = BsmoHelpers.getCurrentActivity();
		Intent intent = new Intent(activity.getApplicationContext(), BsmoWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url",callbackUri.toString());
		needDashboardLogin = needDashboardAppTop = false;
		activity.startActivity(intent);
		if(currentActivity!=null && !currentActivity.isFinishing()){
			currentActivity.finish();
		}
	}

	/**
	 * The target class name comes from the bsmo_callback_activity string resource and is loaded by
	 * reflection. If the class is not found, the method logs the name and returns without
	 * launching or finishing anything.
	 */
	private void startCallBackActivity(Activity activity,Integer result){
		Class<?> callback_class = null;

		try {
			callback_class = Class.forName(activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_callback_activity")));
		} catch (ClassNotFoundException e) {
			BsmoLogUtil.e("busihmoSDK","ClassNotFoundException:"+ activity.getString(getSharedInstance().getResourceId(0, "string", "bsmo_callback_activity")));
			return;
		}

		Activity currentActivity = BsmoHelpers.getCurrentActivity();
		Intent intent = new Intent(activity.getApplicationContext(), callback_class);

		// A result of 3 adds BSMO_CALLBACK_SNS_LOGIN_KEY, any other non-null value adds
		// BSMO_CALLBACK_EVENT_NOTIFY_KEY, and null adds nothing.
		if(result != null){

			if(result.intValue() == 3){
				intent.putExtra("BSMO_CALLBACK_SNS_LOGIN_KEY",result);
			}
			else{
				intent.putExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", result);
			}
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		needDashboardLogin = needDashboardAppTop = false;
		activity.startActivity(intent);

		if(currentActivity!=null && !currentActivity.isFinishing()){
			currentActivity.finish();
		}

	}

	/**
	 * Removes the token, userId and nickname from preferences and clears the matching fields; the
	 * stored loginType is left in place. All web cookies are also removed.
	 */
	public void removeUserInfo() {

		SharedPreferences shared = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor editor = shared.edit();
		editor.remove("access_token");
		editor.remove("userId");
		editor.remove("nickname");
		editor.commit();

		mAccessToken = null;
		mCurrentUser = null;

		removeCookie();
		BsmoLogUtil.d("DranobexSDK", "removeUserInfo");
	}

	public void removeCookie() {
		// Older Android versions require a CookieSyncManager instance to exist before
		// CookieManager is used.
		CookieSyncManager.createInstance(BsmoHelpers.getCurrentActivity());
		CookieManager.getInstance().removeAllCookie();
	}
	public String getAccessToken() {
		return mAccessToken;
	}

	public String getConsumerKey() {
		return mConsumerkey;
	}

	public BsmoUser getCurrentUser() {
		return mCurrentUser;
	}

	public String getLoginType(){
		return mLoginType;
	}

	/**
	 * This is a wrapper type, so it returns null until setSupportedBilling has been called.
	 */
	public Boolean isSupportedBilling() {
		return mSupportedBilling;
	}

	public void setSupportedBilling(boolean isSupportedBilling) {
		mSupportedBilling = isSupportedBilling;
	}

	public boolean isSDK() {
		return mIsSDK;
	}

	public void setCurrentUser(BsmoUser currentUser){
		mCurrentUser = currentUser;
	}

	/**
	 * Returns null when no install key has been stored.
	 */
	public String getInstallKey(){
		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
		return prefs.getString("PREF_INSTALL_KEY", null);
	}

	public boolean isUseNativeActivity(){
		return BsmoHelpers.isUseNativeActivity;
	}


	public int getResourceId(int resId, String type ,String name){
		return getResourceId(BsmoHelpers.getCurrentActivity(),resId, type, name);
	}

	/**
	 * Looks the name up by type in the current activity's package; getIdentifier returns 0 when no
	 * resource matches. For example, ("string", "bsmo_consumer_key") resolves to that string's id.
	 */
	public int getResourceId(Context context, int resId, String type ,String name){
		BsmoLogUtil.d("getResourceId", BsmoHelpers.getCurrentActivity().getPackageName() + "." + type + "." + name);
		return context.getResources().getIdentifier(name, type, BsmoHelpers.getCurrentActivity().getPackageName());
	}

	public boolean setAppUseOption(String option){

		// A null or empty option is rejected without touching preferences. Otherwise the method
		// returns whether the commit succeeded.
		if(option == null || option.length() <= 0){
			return false;
		}

		SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("PREF_APPLI_OPTION_KEY", option);

		return edit.commit();
	}

	public void setContactAppParam(BsmoContactAppObject param){
		this.contactAppParam = param;
	}

	public void restore(Bundle savedState) {
	}

	public void save(Bundle outState) {

	}
}
