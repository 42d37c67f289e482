/*
 * Unity's main activity, extended to host plugins and to act as the Java side of the Dranobex and
 * permission calls. onStart creates the IAB and GCM plugin instances, and onDestroy releases them.
 * Unity calls the static Call methods, which start DranobexActivity for a result, using the method
 * number as the request code and passing the customer fields stored by CallSetCustomerInfo. Each
 * activity result goes first to MultipeerManager, then to IABPlugin, then to handleDranobexResult,
 * which turns 200 and 500 into UnitySendMessage calls on GameData. Permission results are
 * forwarded to RuntimePermission.
 */
package com.syvivex.shinchanplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvivex.bluetooth.MultipeerManager;
import com.syvivex.permission.RuntimePermission;
import jp.co.calrabex.gcm.GCMPlugin;
import com.syvivex.shinchanplugin.iab.IABPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ShinChanPluginActivity extends UnityPlayerActivity {
	private final static boolean isDebug = false;
	private final static String Tab = "--- ";
	private static String indent = Tab;
	static final String TAG = "ShinChanPluginActivity";
	/**
	 * Passed to GCMPlugin.createInstance on every onStart.
	 */
	static final String senderId =  "YOUR_GCM_SENDER_ID";
	private static final String PLUGIN_CLASS  = "GameData";
	private static final String METHOD_SET_DRANOBEX_ID = "SetDranobexId";
	private static final String METHOD_UPDATE_DRANOBEX_ID = "UpdateDranobexId";
	private static final String METHOD_RESET_LOGIN = "ResetLogin";
	/**
	 * These three are static, so they are shared by all instances and survive activity recreation.
	 * They stay null until CallSetCustomerInfo runs.
	 */
	private static String customerPlayerId;
	private static String customerAppliVersion;
	private static String customerPlayerName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		traceBeginMethod("onCreate()");
		super.onCreate(savedInstanceState);
		traceEndMethod("onCreate()");
	}

	@Override
	protected void onStart(){
		traceBeginMethod("onStart()");
		super.onStart();
		// onStart runs on each return to the foreground, not only the first, so both
		// createInstance calls repeat after every stop and start until onDestroy releases the
		// instances.
		IABPlugin.createInstance(this);
		GCMPlugin.createInstance(this,senderId);
		traceEndMethod("onStart()");
	}

	@Override
	protected void onStop(){
		traceBeginMethod("onStop()");
		super.onStop();
		traceEndMethod("onStop()");
	}

	@Override
	protected void onDestroy() {
		traceBeginMethod("onDestroy()");
		super.onDestroy();
		IABPlugin.destroyInstance();
		GCMPlugin.destroyInstance();
		traceEndMethod("onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String method = "onActivityResult(" + requestCode + ", " + resultCode + ", data)";
		traceBeginMethod(method);

		// Pass on the activity result to the helper for handling
		if (MultipeerManager.handleActivityResult(requestCode, resultCode, data)) {
			traceLog("onActivityResult handled by MultipeerManager.");
		} else if (IABPlugin.handleActivityResult(requestCode, resultCode, data)) {
			traceLog("onActivityResult handled by IABPlugin.");
		} else if (handleDranobexResult(requestCode, resultCode, data)){
			// handled as a Dranobex result
		} else {
			// Reached only when no handler claims the result. One case is DranobexActivity's
			// RESULT_CANCELED, since handleDranobexResult accepts only 200 and 500.
			super.onActivityResult(requestCode, resultCode, data);
		}
		traceEndMethod(method);
	}

	/**
	 * Example: request 1 with result 200 sends SetDranobexId with the id, and request 2 with
	 * result 200 sends UpdateDranobexId. Request 3 with result 200 sends nothing but still returns
	 * true. Result 500 sends ResetLogin with "" for any request code. Any other result code
	 * returns false.
	 */
	private boolean handleDranobexResult(int requestCode, int resultCode, Intent data){
		String method = "handleDranobexResult(" + requestCode + ", " + resultCode + ", data)";
		traceBeginMethod(method);
		boolean result = false;
		if(resultCode == 200){ // Success
			if(requestCode == 1){ // 1) Response request Dranobex Id
				UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_SET_DRANOBEX_ID, getDranobexId(data));
			}else if (requestCode == 2){ // 2) Response call to authorization
				UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_UPDATE_DRANOBEX_ID, getDranobexId(data));
			}
			// Claimed for every request code once the result is 200, including 3 and 4, which send
			// no message.
			result = true;
		}else if(resultCode == 500){ // Received change user in SDK
			UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_RESET_LOGIN, "");
			result = true;
		}
		traceEndMethod(method);
		return result;
	}

	private String getDranobexId(Intent intent){
		traceBeginMethod("getDranobexId(data)");
		// Reads the extras built by DranobexActivity.getIntentDranobexId. The id is "" when not
		// authorized.
		Bundle bundle = intent.getExtras();
		// Only the 200 path calls this, and DranobexActivity always attaches the bundle with this
		// key on 200.
		String dranobexId = bundle.getString("key.DranobexId");
		traceLog("DranobexId = " + dranobexId);
		traceEndMethod("getDranobexId(data)");
		return dranobexId;
	}

	// ----------------------------------------------------------------------------
	// Dranobex control method
	private static void StartDranobexActivity(Activity act, int method){
		String message = "StartDranobexActivity(activity, " + method + ")";
		traceBeginMethod(message);
		StartDranobexActivity(act, method, null);
		traceEndMethod(message);
	}

	private static void StartDranobexActivity(Activity act, int method, String appUseOption){
		// The request code equals the method number, so handleDranobexResult can tell an id
		// request (1) from an authorization (2). MultipeerManager and IABPlugin see results first,
		// so any code they claim never reaches the Dranobex handling.
		final int REQUEST_CODE = method;
		String message = "StartDranobexActivity(activity, " + method + ", " + appUseOption + ")";
		traceBeginMethod(message);
		Intent intent = new Intent();
		// Parameter
		intent.putExtra("METHOD", method);
		// Null for methods 1, 3 and 4. DranobexActivity skips setting the option when it receives
		// null.
		intent.putExtra("OPTION", appUseOption);
		intent.putExtra("PLAYER_ID",customerPlayerId);
		intent.putExtra("APPLI_VERSION",customerAppliVersion);
		intent.putExtra("PLAYER_NAME",customerPlayerName);
		traceLog("customerPlayerId     = " + customerPlayerId);
		traceLog("customerAppliVersion = " + customerAppliVersion);
		traceLog("customerPlayerName   = " + customerPlayerName);
		// Explicit class name. It must match DranobexActivity's package and class, and that
		// activity must be declared in the manifest.
		intent.setClassName(act, "com.syvivex.shinchanplugin.DranobexActivity");
		// The result returns to act's onActivityResult, so it reaches handleDranobexResult only
		// when act is this activity.
		act.startActivityForResult(intent, REQUEST_CODE);
		traceEndMethod(message);
	}

	//call UnityPlayer
	public static void CallRequestDranobexId(Activity act) {
		traceBeginMethod("CallRequestDranobexId()");
		// 1) Request DranobexId
		StartDranobexActivity(act, 1);
		traceEndMethod("CallRequestDranobexId()");
	}

	//call UnityPlayer
	public static void CallDranobexSDKLogin(Activity act, String appUseOption) {
		String message = "CallDranobexSDKLogin(activity, " + appUseOption + ")";
		traceBeginMethod(message);
		// Method 2 is the only one that carries an app-use option. If the SDK is not yet
		// authorized, authorization starts inside DranobexActivity.
		StartDranobexActivity(act, 2, appUseOption);
		traceEndMethod(message);
	}

	//call UnityPlayer
	public static void CallDranobexDashboard(Activity act) {
		traceBeginMethod("CallDranobexDashboard()");
		// Opening the dashboard clears the method field in DranobexActivity, so its return
		// produces no Unity message.
		StartDranobexActivity(act, 3);
		traceEndMethod("CallDranobexDashboard()");
	}

	//call UnityPlayer
	public static void CallDranobexCustomerInfo(Activity act) {
		traceBeginMethod("CallDranobexCustomerInfo()");
		StartDranobexActivity(act, 4);
		traceEndMethod("CallDranobexCustomerInfo()");
	}

	//call UnityPlayer
	public static void CallSetCustomerInfo(Activity act,
			String pId,
			String aVer,
			String pName) {
		String message = "CallSetCustomerInfo(activity, "
				+ pId + ", " + aVer + ", " + pName + ")";
		traceBeginMethod(message);
		// Stored statically and applied to every later StartDranobexActivity call until replaced.
		customerPlayerId = pId;
		customerAppliVersion = aVer;
		customerPlayerName = pName;
		traceEndMethod(message);
	}

	// ----------------------------------------------------------------------------
	// Runtime permission mechanism
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		traceBeginMethod("onRequestPermissionsResult()");
		// The return value is ignored. RuntimePermission sends its Unity message for every
		// callback, including request codes it did not issue.
		RuntimePermission.RequestPermissionResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		traceEndMethod("onRequestPermissionsResult()");
	}

	// ----------------------------------------------------------------------------
	// Trace debug control

	// --------------------------------------------------------------trace log
	private static void traceBeginMethod(final String method){
		if(!isDebug) return;
		Log.v(TAG, indent + "BEGIN  " + method);
		indent += Tab;
	}
	private static void traceEndMethod(final String method) {
		if(!isDebug) return;
		// Begins and ends must pair, or the substring leaves the indentation out of step.
		indent = indent.substring(0, indent.lastIndexOf(Tab));
		Log.v(TAG, indent + "END    " + method);
	}
	private static void traceLog(final String message) {
		if(!isDebug) return;
		Log.v(TAG, indent + message);
	}
	// --------------------------------------------------------------trace log
}
