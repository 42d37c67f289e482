/*
 * Checks and requests Android runtime permissions for a Unity game and reports the outcomes to the
 * Unity object PermissionController__ through UnitySendMessage. isPermissionGranted reports true
 * below API 23. Otherwise it asks checkSelfPermission. requestPermission either sends
 * PermissionGranted at once or asks the system, optionally after an explanatory dialog. The system
 * answer reaches the host activity's onRequestPermissionsResult, which must pass it to the static
 * RequestPermissionResult. That method sends a JSON object with "permission" and "result" to
 * PermissionResult. The activity is taken from UnityPlayer.currentActivity on first use and cached
 * in a static field.
 */
package com.syvivex.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class RuntimePermission {
	/**
	 * With this false, every trace method returns at once. Setting it true turns on verbose logs
	 * indented by call depth.
	 */
	private final static boolean isDebug = false;
	private final static String Tab = "--- ";
	/**
	 * Shared by all trace calls. Each begin adds one Tab and each end removes one, so begins and
	 * ends must come in pairs for the indentation to stay aligned.
	 */
	private static String indent = Tab;
	private final static String TAG = "RunTimePermission";
	private final static String BIND_OBJECT = "PermissionController__";
	private final static String METHOD_GRANTED = "PermissionGranted";
	private final static String METHOD_RESULT = "PermissionResult";
	private static RuntimePermission innerInstance = new RuntimePermission();
	private static Activity currentActivity = null;
	/**
	 * Sent with every requestPermissions call. RequestPermissionResult reports a grant only when
	 * the code coming back equals this one.
	 */
	private static int requestCode__ = 905001;

	// inner instance
	private RuntimePermission() {
	}

	public static RuntimePermission getInstance() {
		return innerInstance;
	}

	/**
	 * The first non-null activity is cached and kept. If UnityPlayer.currentActivity is still
	 * null, nothing is cached and the next call tries again. A later change of Unity's activity is
	 * not picked up once a value is cached.
	 */
	public static Activity activity() {
		traceBeginMethod("activity");
		if (currentActivity == null) {
			currentActivity = UnityPlayer.currentActivity;
			traceLog("activity initialized");
			traceLog("activity = " + currentActivity);
		}
		traceEndMethod("activity");
		return currentActivity;
	}

	private boolean isRuntimePermissionModel() {
		traceBeginMethod("isRuntimePermissionModel()");
		traceLog(android.os.Build.VERSION.SDK_INT + " : 23");
		traceEndMethod("isRuntimePermissionModel()");
		// VERSION_CODES.M is API 23, the first level with runtime permissions. Below it,
		// permissions are granted at install.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? true : false;
	}

	private boolean isPermission(String permission) {
		traceBeginMethod("isPermission");
		traceEndMethod("isPermission");
		// checkSelfPermission exists only from API 23. This is reached only through the version
		// check in isPermissionGranted.
		return activity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				? true : false;
	}

	private void sendRequestPermission(final String permission) {
		traceBeginMethod("sendRequestPermission");
		// The request is asynchronous. The answer comes back later with requestCode__ through the
		// activity's onRequestPermissionsResult.
		activity().requestPermissions(new String[] {permission}, requestCode__);
		traceEndMethod("sendRequestPermission");
	}

	// public method
	/*
	 * Runtime permission or not
	 */
	public boolean isPermissionGranted(final String permission) {
		traceBeginMethod("isPermissionGranted()");
		traceLog("permission = " + permission);
		if (isRuntimePermissionModel()) {
			traceEndMethod("isPermissionGranted()");
			return isPermission(permission);
		} else {
			traceLog("SDKver under 23");
			traceEndMethod("isPermissionGranted()");
			return true;
		}
	}

	// request runtime permission
	public void requestPermission(final String permission) {
		traceBeginMethod("requestPermission()");
		traceLog("permission = " + permission);
		// If the permission is already held, or the device is below API 23, no system prompt
		// appears and Unity receives PermissionGranted with the permission name. Otherwise Unity
		// hears nothing until RequestPermissionResult runs.
		if (isPermissionGranted(permission)) {
			traceLog("permission granted");
			sendPermissionGranted(permission);
		} else {
			traceLog("permission denied");
			sendRequestPermission(permission);
		}
		traceEndMethod("requestPermission()");
	}

	public void requestPermission(final String permission, final String title,
			final String body) {
		traceBeginMethod("requestPermission()");
		traceLog("permission = " + permission);
		if (isPermissionGranted(permission)) {
			traceLog("permission granted");
			sendPermissionGranted(permission);
		} else {
			traceLog("permission denied");
			// Dialogs must be created on the UI thread, so building the dialog is posted there.
			// This method returns before the dialog is shown.
			activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity());
					alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setMessage(body);
					alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendRequestPermission(permission);
						}
					});
					// Dismissing the dialog with back or outside touch still leads to the system
					// request, so every path out of the dialog asks for the permission.
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							sendRequestPermission(permission);
						}
					});

					alertDialogBuilder.show();
				}
			});
		}
		traceEndMethod("requestPermission()");
	}

	private void sendPermissionGranted(final String permission) {
		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_GRANTED, permission);
	}

	/**
	 * Only the first permission and first result are read. Example: code 905001,
	 * ["android.permission.CAMERA"], [0] sends
	 * {"permission":"android.permission.CAMERA","result":"0"} and returns true. A matching shape
	 * with another request code still returns true but reports "-1" (PERMISSION_DENIED). Empty
	 * arrays send permission "" with "-1" and return false. A message is sent in every case.
	 */
	public static boolean RequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean okResult = false;
		HashMap<String, String> send = new HashMap<String, String>();
		send.put("permission", "");
		send.put("result", Integer.toString(PackageManager.PERMISSION_DENIED));

		if (permissions.length > 0 && permissions[0] != null && grantResults.length > 0) {
			traceLog("Permission Result");
			send.put("permission", permissions[0]);
			if (requestCode == requestCode__ && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				traceLog("Permission Granted");
				send.put("result", Integer.toString(PackageManager.PERMISSION_GRANTED));
			}
			okResult = true;
		} else {
			traceLog("Permission Result Error; ");
		}

		JSONObject jsonData = new JSONObject(send);
		UnityPlayer.UnitySendMessage(BIND_OBJECT, METHOD_RESULT, jsonData.toString());
		return okResult;
	}

	/**
	 * Opens the system details screen for this package, where the user can grant a permission by
	 * hand. Nothing is reported back to Unity when the user returns.
	 */
	public void openSettingDetail() {
		traceBeginMethod("openSettingDetail()");
		traceLog("package = " + activity().getPackageName());
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + activity().getPackageName());
		intent.setData(uri);
		activity().startActivity(intent);
		traceEndMethod("openSettingDetail()");
	}





	// --------------------------------------------------------------trace log
	private static void traceBeginMethod(final String method){
		if(!isDebug) return;
		Log.v(TAG, indent + "BEGIN  " + method);
		indent += Tab;
	}
	private static void traceEndMethod(final String method) {
		if(!isDebug) return;
		// Cuts off the last Tab. After a matched begin, at least the initial Tab remains.
		indent = indent.substring(0, indent.lastIndexOf(Tab));
		Log.v(TAG, indent + "END    " + method);
	}
	private static void traceLog(final String message) {
		if(!isDebug) return;
		Log.v(TAG, indent + message);
	}
	// --------------------------------------------------------------trace log

}
