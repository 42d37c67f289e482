/*
 * Drives RuntimePermission the way Unity does and checks the records in UnityPlayer.messages.
 * Those records come from the plugin and from the launcher handing on onRequestPermissionsResult.
 * Setup clears the recorded messages and, by reflection, the plugin's static currentActivity, so a
 * launcher from an earlier test is not left cached there. The helpers read back the last
 * PermissionResult and play a system grant of a new request. The tests cover the plain request,
 * the explanation dialog, the shortcut when the permission is already granted, the settings
 * intent, and results that carry an unknown request code or no permissions.
 */
package com.syvivex.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runtime permission from Unity's side, the launcher forwarding the system's result. */
@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionTest {
	private static final String MIC = Manifest.permission.RECORD_AUDIO;
	private ShinChanPluginActivity launcher;
	/**
	 * getInstance returns a singleton that every test in the class shares; setUp resets only its
	 * static currentActivity.
	 */
	private final RuntimePermission plugin = RuntimePermission.getInstance();

	@Before
	public void setUp() throws Exception {
		UnityPlayer.messages.clear();
		java.lang.reflect.Field cached = RuntimePermission.class.getDeclaredField("currentActivity");
		cached.setAccessible(true);
		// The field is static, so set(null, null) clears it for the whole class.
		cached.set(null, null);
		launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
	}

	/** The last PermissionResult as {permission, result}. */
	private String[] lastResult() throws Exception {
		// Each record is {receiver, method, payload}; for PermissionResult the payload is JSON
		// with permission and result fields.
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("PermissionController__", m[0]);
		assertEquals("PermissionResult", m[1]);
		JSONObject json = new JSONObject(m[2]);
		return new String[] {json.getString("permission"), json.getString("result")};
	}

	/** Checks a new system request for MIC was made, then has the system grant it. */
	private void grantNewRequest(ShadowActivity.PermissionsRequest previous) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		// assertNotSame proves that the request came from this call and is not one left over from
		// before; null is passed for the first request.
		assertNotSame(previous, request);
		assertArrayEquals(new String[] {MIC}, request.requestedPermissions);
		launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// A grant is reported as result "0", the value of PackageManager.PERMISSION_GRANTED.
		assertArrayEquals(new String[] {MIC, "0"}, lastResult());
	}

	@Test
	public void requestResultGrantAndSettings() throws Exception {
		assertFalse(plugin.isPermissionGranted(MIC));
		plugin.requestPermission(MIC);
		grantNewRequest(null);

		// Explanation dialog: OK and cancel both go on to the system request.
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, 0}) {
			ShadowActivity.PermissionsRequest previous = shadowOf(launcher).getLastRequestedPermission();
			plugin.requestPermission(MIC, "Microphone", "To hear your voice");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("To hear your voice", shadowOf(dialog).getMessage().toString());
			if (button == 0) {
				dialog.cancel();
			} else {
				dialog.getButton(button).performClick();
			}
			// The looper is idled so that any work the dialog posted runs before grantNewRequest
			// looks for the new system request.
			shadowOf(Looper.getMainLooper()).idle();
			grantNewRequest(previous);
		}

		// Once the application holds the permission, requestPermission answers with a
		// PermissionGranted message that carries the bare permission name, not a JSON
		// PermissionResult.
		shadowOf(launcher.getApplication()).grantPermissions(MIC);
		assertTrue(plugin.isPermissionGranted(MIC));
		// Cleared so that the shortcut's message is at index 0.
		UnityPlayer.messages.clear();
		plugin.requestPermission(MIC);
		assertArrayEquals(new String[] {"PermissionController__", "PermissionGranted", MIC},
				UnityPlayer.messages.get(0));

		plugin.openSettingDetail();
		Intent settings = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The package in the settings URI must be the app's own package name.
		assertEquals("package:com.tallerex.CrayonShinchan", settings.getDataString());
	}

	@Test
	public void otherRequestCodeAndEmptyResultReportFailure() throws Exception {
		// Request code 1 is not the plugin's, so even a granted result is handed on as "-1", the
		// value of PERMISSION_DENIED.
		launcher.onRequestPermissionsResult(1, new String[] {MIC}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertArrayEquals(new String[] {MIC, "-1"}, lastResult());
		// With no permissions in the result, the permission field comes back as an empty string.
		launcher.onRequestPermissionsResult(905001, new String[0], new int[0]);
		assertArrayEquals(new String[] {"", "-1"}, lastResult());
	}
}
