/*
 * Builds the launcher, takes the push registration intent it starts, and runs that intent through
 * GCMIntentService. It then checks that GCMPlugin returns the registration id the intent carries.
 * A second createInstance starts no further service.
 */
package jp.co.calrabex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.tallerex.CrayonShinchan.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The current launcher registers for push through the fullest GCMPlugin. */
@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {

	@Test
	public void launcherRegistersAndPluginReturnsTheId() {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// The push server's answer, handed to the app's service.
		Intent registration = shadowOf(launcher.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Handling the intent stores the id that GCMPlugin later returns.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		String id = registration.getStringExtra("registration_id");
		assertTrue(id.startsWith("APA91b"));
		assertEquals(id, GCMPlugin.getInstance().getRegistrationId());

		// Already registered: a second start registers no more.
		GCMPlugin.createInstance(launcher, "YOUR_GCM_SENDER_ID");
		// Once registered, createInstance starts no service and the id is unchanged.
		assertNull(shadowOf(launcher.getApplication()).getNextStartedService());
		assertEquals(id, GCMPlugin.getInstance().getRegistrationId());
	}
}
