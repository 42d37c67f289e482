/*
 * Started for a result by ShinChanPluginActivity, with the request code equal to METHOD. It first
 * configures the shared Dranobex instance with the app-use option and the contact fields from
 * PLAYER_ID, APPLI_VERSION and PLAYER_NAME, then dispatches on METHOD. Method 1 finishes at once.
 * Method 2 finishes at once when already authorized; otherwise it starts SDK authorization and
 * finishes later from dranobexDidAuthorized or onActivityResult. Methods 3 and 4 open SDK screens
 * and clear the method field, so their later return yields the cancel result, not an id. SDK
 * notices of a user change or a version-up request finish with 500.
 */
package com.syvivex.shinchanplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.tallerex.dranobex.sdk.android.api.BsmoContactAppObject;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;

/**
 * Short-lived activity started for a result. The METHOD extra picks the action. It finishes with
 * result 200 (id under "key.DranobexId"), 500 (reset login) or 0 (nothing to report).
 */
public class DranobexActivity extends BsmoBaseActivity {
	private final static boolean isDebug = false;
	private final static String Tab = "--- ";
	private static String indent = Tab;
	static final String TAG = "DranobexActivity";
	/**
	 * Holds the METHOD extra. openDashBoard and openCustomerInfo set it back to 0, and
	 * onActivityResult reads it to decide between returning an id and returning empty.
	 */
	private int method = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		traceBeginMethod("onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		BsmoHelpers.setCurrentActivity(this);

		Intent intent = getIntent();
		// A missing extra gives 0, which falls to the default branch and finishes with
		// RESULT_CANCELED.
		method = intent.getIntExtra("METHOD", 0);
		String appUseOption = intent.getStringExtra("OPTION");
		traceLog("method = " + method + ", option = " + appUseOption);

		autoAuthorizationDranobex();

		// Only method 2, through CallDranobexSDKLogin, supplies an option. The other methods send
		// null, and the SDK setting is left untouched.
		if(appUseOption != null) Dranobex.getSharedInstance().setAppUseOption(appUseOption);
		// Customer
		BsmoContactAppObject cs = new BsmoContactAppObject();
		// Extras not set by CallSetCustomerInfo arrive as null and are stored as null.
		cs.gameUid     = intent.getStringExtra("PLAYER_ID");
		cs.gameVersion = intent.getStringExtra("APPLI_VERSION");
		cs.nickname    = intent.getStringExtra("PLAYER_NAME");
		Dranobex.getSharedInstance().setContactAppParam(cs);

		switch (method) {
		// Request DranobexId
		case 1:
			returnResponseDranobexId();
			break;
		// Dranobex authorization
		case 2:
			authorizationDranobex();
			break;
		// Dranobex Dashboard
		case 3:
			openDashBoard();
			break;
		// Customer info
		case 4:
			openCustomerInfo();
			break;
		default:
			returnEmpty();
			break;
		}
		traceEndMethod("onCreate()");
	}

	@Override
	protected void onDestroy() {
		traceBeginMethod("onDestroy()");
		super.onDestroy();
		traceEndMethod("onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String method = "onActivityResult(" + requestCode + ", " + resultCode + ", data)";
		traceBeginMethod(method);
		super.onActivityResult(requestCode, resultCode, data);
		// 2) Call back from dranobex authorization
		if (this.method != 0 && Dranobex.getSharedInstance().isAuthorized()) {
			// Methods 3 and 4 clear the method field, so returning from their screens ends in
			// returnEmpty. An id is returned only while a method is still pending and the SDK
			// reports authorization.
			returnResponseDranobexId();
		} else {
			returnEmpty();
		}
		traceEndMethod(method);
	}

	@Override
	public void dranobexDidAuthorized() {
		traceBeginMethod("dranobexDidAuthorized()");
		super.dranobexDidAuthorized();
		// Authorization finished inside the SDK, so the id is now available.
		// returnResponseDranobexId also finishes this activity.
		returnResponseDranobexId();
		traceEndMethod("dranobexDidAuthorized()");
	}

	@Override
	public void dranobexCurrentUserChanged() {
		traceBeginMethod("dranobexCurrentUserChanged()");
		super.dranobexCurrentUserChanged();
		returnResponseResetLogin();
		traceEndMethod("dranobexCurrentUserChanged()");
	}

	@Override
	public void dranobexDashBoardClosed() {
		traceBeginMethod("dranobexDashBoardClosed()");
		super.dranobexDashBoardClosed();
		// No setResult is made here, so the caller receives the default RESULT_CANCELED and its
		// Dranobex handler ignores it.
		finish();
		traceEndMethod("dranobexDashBoardClosed()");
	}

	@Override
	public void dranobexPFVersionUpRequest() {
		traceBeginMethod("dranobexPFVersionUpRequest()");
		// Reported to the caller as 500, the same code as a user change, so Unity is told to reset
		// login.
		returnResponseResetLogin();
		traceEndMethod("dranobexPFVersionUpRequest()");
	}

	// ------------------------------------------------------------ private method
	private void autoAuthorizationDranobex(){
		// only obtains the shared Dranobex instance
		Dranobex.getSharedInstance();
	}

	private void returnResponseDranobexId(){
		traceBeginMethod("returnResponseDranobexId()");
		// 200 is the success code that ShinChanPluginActivity.handleDranobexResult checks.
		setResult(200, getIntentDranobexId());
		// setResult has to come before finish, or the result is not delivered to the caller.
		finish();
		traceEndMethod("returnResponseDranobexId()");
	}

	private void authorizationDranobex(){
		traceBeginMethod("authorizationDranobex()");
		if (Dranobex.getSharedInstance().isAuthorized()) {
			returnResponseDranobexId();
		}else{
			// The activity stays open. dranobexDidAuthorized or onActivityResult finishes it once
			// the SDK flow returns.
			Dranobex.getSharedInstance().authorization(this);
		}
		traceEndMethod("authorizationDranobex()");
	}

	private void openDashBoard(){
		traceBeginMethod("openDashBoard()");
		// Cleared before the screen opens, so onActivityResult on return sends the empty result
		// instead of an id.
		method = 0;
		BsmoDashboard.go(this);
		traceEndMethod("openDashBoard()");
	}

	private void openCustomerInfo(){
		traceBeginMethod("openCustomerInfo()");
		method = 0;
		BsmoDashboard.goContactApp(this);
		traceEndMethod("openCustomerInfo()");
	}

	private void returnResponseResetLogin(){
		traceBeginMethod("returnResponseResetLogin()");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// ShinChanPluginActivity.handleDranobexResult maps 500 to a ResetLogin message, whatever
		// the request code. The bundle is empty.
		setResult(500, intent);
		finish();
		traceEndMethod("returnResponseResetLogin()");
	}

	private void returnEmpty(){
		traceBeginMethod("returnEmpty()");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// The caller handles only 200 and 500, so this falls through to the default handling.
		setResult(RESULT_CANCELED, intent);
		finish();
		traceEndMethod("returnEmpty()");
	}


	// ------------------------------------------------------------ private method
	private Intent getIntentDranobexId(){
		traceBeginMethod("getIntentDranobexId()");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// getDranobexId gives "" when the SDK is not authorized, so the key is always present on a
		// 200 result.
		bundle.putString("key.DranobexId", getDranobexId());
		intent.putExtras(bundle);
		traceEndMethod("getIntentDranobexId()");
		return intent;
	}

	private String getDranobexId(){
		traceBeginMethod("getDranobexId()");
		String userId = "";
		if (Dranobex.getSharedInstance().isAuthorized()) {
			// Authorization is checked first, so the current user is read only from an authorized
			// instance.
			userId = Dranobex.getSharedInstance().getCurrentUser().getUserId();
		}
		traceEndMethod("getDranobexId()");
		return userId;
	}

	// --------------------------------------------------------------trace log
	private static void traceBeginMethod(final String method){
		if(!isDebug) return;
		Log.v(TAG, indent + "BEGIN  " + method);
		indent += Tab;
	}
	private static void traceEndMethod(final String method) {
		if(!isDebug) return;
		// The same paired indentation rule as the begin method: each end drops one Tab.
		indent = indent.substring(0, indent.lastIndexOf(Tab));
		Log.v(TAG, indent + "END    " + method);
	}
	private static void traceLog(final String message) {
		if(!isDebug) return;
		Log.v(TAG, indent + message);
	}
	// --------------------------------------------------------------trace log
}
