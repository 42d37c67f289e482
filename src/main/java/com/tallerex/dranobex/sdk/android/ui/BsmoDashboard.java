/*
 * Maps dashboard action names to portal page addresses and opens them in BsmoLoginActivity or in a
 * web Activity that is already showing. action2Url does the lookup and falls back to the portal
 * top for unknown actions, and the go overloads and openUrl decide how the page is shown. The
 * two-argument go also records the current Activity as the authorization Activity, which
 * BsmoOAuthCallbackActivity notifies when login completes. Screens started with request code 9999
 * make the BsmoBaseActivity that started them finish when they return.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

/**
 * ダッシュボード表示のためのオブジェクトです。
 *
 */
public class BsmoDashboard {

    /**
     * Action keys accepted by the go overloads and translated by action2Url.
     */
    public final static String ACTION_TOP = "top";      //Topページ
    public final static String ACTION_MYAPPS = "myapps";        // マイアプリ一覧
    public final static String ACTION_MYPAGE = "mypage";// プロフィール画面
    public final static String ACTION_LOGIN = "login";  //ログイン画面
    public final static String ACTION_REGISTER = "register"; //新規ユーザー登録
    public final static String ACTION_INAPPLOGIN = "inapplogin"; // タイトルアプリ内でのログイン画面
    public final static String ACTION_APP_TOP = "apptop";        // 連携アプリトップ
    public final static String ACTION_DASHBOARD_TOP = "dashboardtop";  //ダッシュボードトップ画面

    public final static String ACTION_GAME = "game";       //ゲーム一覧
    public final static String ACTION_SNS_LOGIN = "sns_login";  //SNSログイン機能の表示
    public final static String ACTION_CONTACT_APP = "contactapp"; //問い合わせ画面
    public final static String ACTION_APPSCHECK = "appcheck"; //新着アプリチェック画面

    private BsmoDashboard() {
    }

    /**
     * ユーザーのログイン有無にあわせた適切なダッシュボード画面を表示します。
     */
    public static void go(Context currentContext) {
        //ユーザーのログイン有無で挙動を分ける
        if (Dranobex.getSharedInstance().getCurrentUser() == null) {
            //未ログイン時はログイン画面
            go(currentContext, ACTION_LOGIN);
        } else {
            //ログイン済みはトップ画面へ移動
            go(currentContext, ACTION_DASHBOARD_TOP);
        }
    }

    /**
     * Opens the dashboard with the specified action
     */
    public static void go(Context currentContext, String action) {
        BsmoLogUtil.d("BsmoDashboard Before setActivity\uff1a" + BsmoHelpers.getAuthorizationActivity());
        // Records the Activity that opened the dashboard so the OAuth callback can send
        // dranobexDidAuthorized and dranobexCurrentUserChanged back to it; the three-argument go
        // leaves this unchanged.
        BsmoHelpers.setAuthorizationActivity(BsmoHelpers.getCurrentActivity());
        BsmoLogUtil.d("BsmoDashboard After setActivity\uff1a" + BsmoHelpers.getAuthorizationActivity());

        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "gogo dashboard "+action);

        String url = action2Url(action);

        // In SDK mode a new login screen is started with request code 0, which
        // BsmoBaseActivity.onActivityResult ignores, so the caller stays open; currentContext must
        // be an Activity for the cast to succeed.
        if (Dranobex.getSharedInstance().isSDK()) {
            Intent intent = new Intent(currentContext, BsmoLoginActivity.class);
            intent.putExtra("url", url);
            if (ACTION_LOGIN.equals(action)) {
                // cantClose is added only for the login action.
                intent.putExtra("cantClose", true);
            }
            ((Activity)currentContext).startActivityForResult(intent, 0);
        } else {
            // Outside SDK mode nothing new is started, and if there is no BsmoLoginActivity
            // instance the call does nothing.
            if (BsmoLoginActivity.sharedInstance != null) {
                BsmoLoginActivity.sharedInstance.go(url);
            }
        }
    }

    /**
     * Open the dashboard with the specified action
     */
    public static void go(Context currentContext, String action, boolean startActivityForResult) {
        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "go dashboard "+action);

        String url = action2Url(action);

        // With true, a new screen is started with request code 9999 so the calling
        // BsmoBaseActivity finishes when it returns; with false, the current web Activity
        // navigates in place, or nothing happens if there is none.
        if (startActivityForResult) {
            Intent intent = new Intent(currentContext, BsmoLoginActivity.class);
            intent.putExtra("url", url);
            if (ACTION_LOGIN.equals(action)) {
                intent.putExtra("cantClose", true);
            }
            //Calls for BsmoBaseActivity#onActivityResult()
            ((Activity)currentContext).startActivityForResult(intent, 9999);
        } else {
            if (Dranobex.getSharedInstance().isSDK()) {
            	Activity activity = BsmoHelpers.getCurrentActivity();
            	if ((activity != null) && (activity instanceof BsmoWebActivity)) {
                    ((BsmoWebActivity)activity).go(url);
            	}
            } else {
            	Activity activity = BsmoHelpers.getCurrentActivity();
            	if (activity == null) {
            		return;
            	} else if (activity instanceof BsmoWebActivity) {
                    ((BsmoWebActivity)activity).go(url);
            	} else if (activity instanceof BsmoLoginActivity) {
                    ((BsmoLoginActivity)activity).go(url);
            	}
            }
        }
    }

    public static void openUrl(Context currentContext, String url)
    {
    	// BsmoAdView calls this for portal links; request code 9999 makes a BsmoBaseActivity
    	// caller finish when the page closes.
    	Intent intent = new Intent(currentContext, BsmoLoginActivity.class);
    	intent.putExtra("url", url);
        ((Activity)currentContext).startActivityForResult(intent, 9999);
    }

    /**
     * 問い合わせ画面を表示します。
     *
     * @param currentContext 現在のコンテキスト
     */
    public static void goContactApp(Context currentContext) {
        go(currentContext, ACTION_CONTACT_APP);
    }

    /**
     * Translates the action to url
     */
    protected static String action2Url(String action) {
    	String		url;

        if (ACTION_TOP.equals(action)) {
            url = "https://www.sdk-portal.example/m/";
        } else if (ACTION_MYAPPS.equals(action)) {
            url = "https://www.sdk-portal.example/m/apps/my_apps.htm";
        } else if (ACTION_MYPAGE.equals(action)) {
            url = "https://www.sdk-portal.example/m/dashboard/?to=mypage";
        } else if (ACTION_LOGIN.equals(action)) {
            url = BsmoInternalConstant.URL_LOGIN;
        } else if (ACTION_INAPPLOGIN.equals(action)) {
            url = "https://www.sdk-portal.example/m/login/";
        } else if (ACTION_APP_TOP.equals(action)) {
            // The apptop address is built from the bsmo_app_id string resource, so a current
            // Activity must be set.
            url = String.format("https://www.sdk-portal.example/m/apps/detail.htm?key=%s", BsmoHelpers.getCurrentActivity().getString(
            		Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_app_id")));
        } else if (ACTION_DASHBOARD_TOP.equals(action)) {
        	//ローカルのファイルを参照させる
            url = "file:///android_asset/bsmo_html/index.html";
        } else if (ACTION_GAME.equals(action)) {
            url = "https://www.sdk-portal.example/m/dashboard/?to=apps";
        } else if (ACTION_CONTACT_APP.equals(action)) {
            url = "https://www.sdk-portal.example/m/contact_app/input.htm";
        } else if (ACTION_SNS_LOGIN.equals(action)) {
            url = "https://www.sdk-portal.example/m/dashboard/?to=sns_login";
        } else if (ACTION_APPSCHECK.equals(action)) {
            url = "https://www.sdk-portal.example/m/dashboard/?to=apps_check";
        } else {
            // Unknown and null actions fall back to the same portal top page as ACTION_TOP,
            // because equals on null returns false for every branch.
            url = "https://www.sdk-portal.example/m/";
        }

        return url;
    }
}
