/*
 * Calls Init and then ViewWall on both the com.syvivex and the jp.co.calrabex MetapsPack classes
 * with one launcher. After each call it reads Factory.lastCall, so every assertion checks only the
 * most recent SDK call text, including how the mode argument was mapped.
 */
package com.syvivex.metapspack;

import static org.junit.Assert.assertEquals;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.metaps.sdk.Factory;

/** Offer wall of both generations over the Metaps stand-in; any mode but 1 becomes 0. */
@RunWith(RobolectricTestRunner.class)
public class MetapsPackTest {

	@Test
	public void initWithEachModeThenViewWall() {
		ShinChanPluginActivity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		for (int mode : new int[] {0, 1, 2}) {
			// Expected SDK mode for each input: 0 gives 0, 1 gives 1, and 2 gives 0.
			int sdkMode = mode == 1 ? 1 : 0;
			MetapsPack.Init(launcher, "app-1", mode);
			assertEquals("initialize applicationId=app-1 mode=" + sdkMode, Factory.lastCall);
			// The older class also takes a client id and a key, and it must map the mode in the
			// same way.
			jp.co.calrabex.metapspack.MetapsPack.Init(launcher, "client-1", "app-1", "key-1", mode);
			assertEquals("initialize clientId=client-1 applicationId=app-1 applicationKey=key-1 mode=" + sdkMode,
					Factory.lastCall);
		}
		MetapsPack.ViewWall(launcher, "user-1");
		// Neither ViewWall takes a scenario, and the call text shows the scenario as empty.
		assertEquals("launchOfferWall userId=user-1 scenario=", Factory.lastCall);
		jp.co.calrabex.metapspack.MetapsPack.ViewWall(launcher, "user-2");
		assertEquals("launchOfferWall userId=user-2 scenario=", Factory.lastCall);
	}
}
