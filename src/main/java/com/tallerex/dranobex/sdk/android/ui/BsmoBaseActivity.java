/*
 * Base Activity for a host app's top screen that ties the Dranobex singleton to the Android
 * lifecycle. onCreate records this Activity as current, initializes the SDK, locks portrait, turns
 * an integer intent extra into a notification, opens a pending dashboard screen, and requests an
 * install key if none is stored yet. Instance state passes through Dranobex save and restore, and
 * onRestart reinitializes the SDK and checks the dashboard flags again. Subclasses override the
 * dranobex* hooks, which only log by default except the version-up request, which sends the user
 * to the store page and closes the current Activity.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tallerex.dranobex.sdk.android.api.BsmoIssueInstall;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

//Dranobex SDKをインポートしている各アプリケーションのTopActivityは、本Activityから継承されるものとします
public abstract class BsmoBaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		BsmoHelpers.setCurrentActivity(this);
		Dranobex.getSharedInstance().initialize(this, savedInstanceState);

		//縦固定にする
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Extra value 1 posts "completeAuth" and 2 posts "PFversionError"; 0, the default when the
		// extra is absent, and any other value post nothing.
		int event = getIntent().getIntExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", 0);
		switch (event) {
		case 1:
			BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
			break;
		case 2:
			BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError");
			break;
		}

		super.onCreate(savedInstanceState);
		checkOpenDashBoard();
		// The install key is requested only while getInstallKey returns null.
		if (Dranobex.getSharedInstance().getInstallKey() == null) callIssueInstall();
	}

	private void callIssueInstall()
	{
		BsmoIssueInstall api = new BsmoIssueInstall();
		api.issueInstall(new BsmoOnRequestResultListener<HashMap<String, String>>() {

			@Override
			public void onError(int errorCode, int statusCode)
			{
				// On failure a communication error alert is shown, and confirming it calls
				// callIssueInstall again, so each confirmation retries the request.
				BsmoHelpers.alert(null, BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_communication"), ""),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								callIssueInstall();
							}
						});
			}

			@Override
			public void onResponse(int statusCode, HashMap<String, String> data)
			{
				// A response without installKey is ignored and nothing is stored.
				if (data!=null && data.containsKey("installKey"))
				{
					String		installKey = data.get("installKey");
					SharedPreferences.Editor editor = BsmoHelpers.getSharedPreferencesPrivate().edit();
		            editor.putString("PREF_INSTALL_KEY", installKey);
		            // commit writes the preference synchronously before returning.
		            editor.commit();
				}
			}
		});
	}

	private void checkOpenDashBoard()
	{
		// Each flag is cleared before navigating, so a request opens the dashboard once; when both
		// are set, app top wins and the login flag waits for the next check.
		if (Dranobex.getSharedInstance().needDashboardAppTop)
		{
			Dranobex.getSharedInstance().needDashboardAppTop = false;
			BsmoDashboard.go(this, BsmoDashboard.ACTION_APP_TOP);
		}
		else if (Dranobex.getSharedInstance().needDashboardLogin)
		{
			Dranobex.getSharedInstance().needDashboardLogin = false;
			BsmoDashboard.go(this, BsmoDashboard.ACTION_LOGIN);
		}
	}

	@Override
	public void onRestart()
	{
		BsmoLogUtil.d("onRestart");
		// A null bundle is passed because a restart carries no saved state; restoring happens in
		// onRestoreInstanceState.
		Dranobex.getSharedInstance().initialize(this, null);
		super.onRestart();
		checkOpenDashBoard();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
        Dranobex.getSharedInstance().save(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Dranobex.getSharedInstance().restore(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onClickBsmoHeaderLeft(View view)
	{
		// The left header button closes this screen; the other three button handlers are empty
		// hooks for subclasses.
		finish();
	}

	public void onClickBsmoHeaderRight(View view)
	{
	}

	public void onClickBsmoFooterLeft(View view)
	{
	}

	public void onClickBsmoFooterRight(View view)
	{
	}

	public void dranobexCurrentUserChanged()
	{
		BsmoLogUtil.d("dranobexCurrentUserChanged()");
	}

	public void dranobexDashBoardClosed()
	{
		BsmoLogUtil.d("dranobexDashBoardClosed()");
	}

	public void dranobexPFVersionUpRequest()
	{
		BsmoLogUtil.d("[PFApp]dranobexPFVersionUpRequest()");

		//For Dranobex PF App
		if (Dranobex.getSharedInstance().isSDK())
		{
			BsmoLogUtil.d("for Dranobex Platform App only.");
			return;
		}

		final String packageName = getPackageName();
		BsmoHelpers.alert(
			BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_update_check_error_title")),
			BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_update_check_error_body")),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Opens the store listing for this app's own package name.
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					// Cookies are removed only when there is no access token, and then the current
					// Activity, if any, is finished.
					if (Dranobex.getSharedInstance().getAccessToken()==null)
					{
						Dranobex.getSharedInstance().removeCookie();
					}
					if (BsmoHelpers.getCurrentActivity()!=null)
					{
						BsmoHelpers.getCurrentActivity().finish();
					}
				}
			});
	}

	//Bushimo中に呼び出される可能性のあるイベントを扱う場合はこのメソッドをオーバーライドしてください
	//Callback method that Login or authorize is approved
	public void dranobexDidAuthorized()
	{
		BsmoLogUtil.d("dranobexDidAuthorized()");
	}

	//requestCode 9999で起動したダッシュボード画面から戻った場合は、本Activityも終了する
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 9999 is the one used by BsmoDashboard.openUrl and by the three-argument go when
		// startActivityForResult is true; other codes are ignored and super is not called.
		if (requestCode == 9999)
		{
			finish();
		}
	}
}
