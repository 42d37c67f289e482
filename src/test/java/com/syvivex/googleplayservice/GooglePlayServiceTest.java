/*
 * Checks that GooglePlayServiceKt.connectionResult and showErrorDialog pass on the Play services
 * library's own status code and error dialog under Robolectric. Before each test the launcher is
 * set up, and the activity is then read from UnityPlayer.currentActivity, where Unity-side calls
 * get it. The first test leaves the package manager with no Play services package and checks the
 * message of the library's dialog. The second test installs only the com.android.vending package,
 * which changes the library's answer. It then clicks the dialog's button and checks that the
 * request code reaches the activity the library starts.
 */
package com.syvivex.googleplayservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Play services check of GooglePlayService.kt on the real library, called as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServiceTest {

	private Activity activity;

	@Before
	public void startLauncher() {
		// Setting up the launcher is what fills UnityPlayer.currentActivity, so the next line
		// reads the activity from there rather than from the controller.
		Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
		activity = UnityPlayer.currentActivity;
	}

	@Test
	public void hostWithoutPlayServicesGetsTheLibrarysStatusAndDialog() {
		// No Play services package is installed in the Robolectric package manager, and for that
		// case the library answers SERVICE_INVALID.
		assertEquals(ConnectionResult.SERVICE_INVALID, GooglePlayServiceKt.connectionResult(activity));

		// 1234 is the request code, which the second test traces through to the started activity;
		// here only the dialog's text is checked.
		GooglePlayServiceKt.showErrorDialog(activity, 1234);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The expected text is built from the same library string and the app's own label, so the
		// check holds whatever label the manifest sets.
		CharSequence appName = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());
		assertEquals(activity.getString(com.google.android.gms.base.R.string.common_google_play_services_unsupported_text,
				appName), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void requestCodeGoesToTheLibrarysRemedy() {
		// With a Play Store but no Play services the library answers SERVICE_MISSING and offers to install them.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// Installing only this package switches the library's answer from SERVICE_INVALID to
		// SERVICE_MISSING.
		shadowOf(activity.getPackageManager()).installPackage(store);
		assertEquals(ConnectionResult.SERVICE_MISSING, GooglePlayServiceKt.connectionResult(activity));

		GooglePlayServiceKt.showErrorDialog(activity, 1234);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the library's activity has
		// been started before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The activity was started for result with the same 1234 that was given to
		// showErrorDialog.
		assertEquals(1234, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}
}
