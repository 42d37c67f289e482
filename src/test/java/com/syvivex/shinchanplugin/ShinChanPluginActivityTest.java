/*
 * Runs both launcher generations through create and destroy. Each must set
 * UnityPlayer.currentActivity and create the IABPlugin and GCMPlugin singletons on start, then
 * clear both singletons on destroy. A second test makes one Dranobex id request while no user is
 * logged in. It reuses DranobexRoundTripTest's static reset and settle helpers, so the shared SDK
 * state and any pending server calls do not leak between tests.
 */
package com.syvivex.shinchanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.syvivex.shinchanplugin.iab.IABPlugin;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.calrabex.gcm.GCMPlugin;

/** Start of both generations, and the Dranobex ID round trip. */
@RunWith(RobolectricTestRunner.class)
public class ShinChanPluginActivityTest {

	@Before
	public void reset() throws Exception {
		DranobexRoundTripTest.resetDranobex();
	}

	@After
	public void settle() throws InterruptedException {
		DranobexRoundTripTest.settleCalls();
	}

	@Test
	public void launchersCreateAndTearDownPlugins() {
		for (Class<? extends Activity> launcher : java.util.Arrays.asList(
				ShinChanPluginActivity.class, jp.co.calrabex.ShinChanPluginActivity.class)) {
			// setup drives the activity to the resumed state, after which both plugin singletons
			// must exist.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
			assertEquals(controller.get(), UnityPlayer.currentActivity);
			assertNotNull(IABPlugin.getInstance());
			assertNotNull(GCMPlugin.getInstance());
			// The singletons are expected to be null only after the full teardown through destroy,
			// so each round of the loop starts with none.
			controller.pause().stop().destroy();
			assertNull(IABPlugin.getInstance());
			assertNull(GCMPlugin.getInstance());
		}
	}

	@Test
	public void dranobexIdReachesGameDataEmptyWhenNotLoggedIn() throws Exception {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// The customer info is set before the id request and is read back from the SDK's
		// contactAppParam.
		ShinChanPluginActivity.CallSetCustomerInfo(launcher, "player-1", "1.2.0", "Shin");
		ShinChanPluginActivity.CallRequestDranobexId(launcher);
		DranobexRoundTripTest.returnTo(launcher, DranobexRoundTripTest.startLast());

		assertEquals("player-1", Dranobex.getSharedInstance().contactAppParam.gameUid);
		assertEquals("1.2.0", Dranobex.getSharedInstance().contactAppParam.gameVersion);
		assertEquals(1, UnityPlayer.messages.size());
		assertEquals("GameData", UnityPlayer.messages.get(0)[0]);
		assertEquals("SetDranobexId", UnityPlayer.messages.get(0)[1]);
		// With no user logged in, the id sent to Unity is the empty string.
		assertEquals("", UnityPlayer.messages.get(0)[2]);
	}
}
