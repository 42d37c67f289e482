package com.tallerex.CrayonShinchan.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.syvivex.shinchanplugin.DranobexActivity;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.PlatformServer;

/**
 * The start: plays Unity's part. Android (Robolectric) launches the launcher activity, Unity calls
 * the plug-in as the game does, and the UnitySendMessage stand-in prints what reaches the game.
 * The platform server stand-in answers the SDK's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		PlatformServer.start();
		Activity game = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallSetCustomerInfo(game, "player-1", "1.0.0", "Shin");
		ShinChanPluginActivity.CallRequestDranobexId(game);

		// Android starts the requested DranobexActivity and hands its result back to the game.
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		Activity dranobex = Robolectric.buildActivity(DranobexActivity.class, request.intent).setup().get();
		shadowOf(game).receiveResult(request.intent, shadowOf(dranobex).getResultCode(),
				shadowOf(dranobex).getResultIntent());
		PlatformServer.stop();
	}
}
