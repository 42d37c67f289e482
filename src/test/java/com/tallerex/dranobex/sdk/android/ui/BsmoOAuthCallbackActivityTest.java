/*
 * Opens BsmoOAuthCallbackActivity with ACTION_VIEW intents on the bsmo-tallerex scheme, as a
 * browser would, and checks where each URL leads: done forwards to BsmoWebActivity, a known
 * access_token logs in and returns to the game, no token returns to the game logged out, and a
 * refused token shows an alert whose button reopens the login page. SDK reset, settling, waiting
 * and reading the last started intent all come from DranobexRoundTripTest.
 */
package com.tallerex.dranobex.sdk.android.ui;

import static com.syvivex.shinchanplugin.DranobexRoundTripTest.await;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.syvivex.shinchanplugin.DranobexRoundTripTest;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.PlatformServer;

/** The callback URL's routes as a browser opens them (the login itself: DranobexRoundTripTest). */
@RunWith(RobolectricTestRunner.class)
public class BsmoOAuthCallbackActivityTest {

	@Before
	public void reset() throws Exception {
		DranobexRoundTripTest.resetDranobex();
	}

	@After
	public void settle() throws InterruptedException {
		DranobexRoundTripTest.settleCalls();
	}

	static Activity open(String url) {
		// setup runs the full create, start and resume, so the activity's routing has run before
		// the test inspects the intents it started.
		return Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
	}

	@Test
	public void doneGoesToTheWebScreenWithTheUrl() {
		Activity callback = open("bsmo-tallerex://?done=1&oauth_verifier=v");
		Intent web = lastStarted();
		assertEquals(BsmoWebActivity.class.getName(), web.getComponent().getClassName());
		// The whole callback URL is passed on as the "url" extra, not just the verifier.
		assertEquals("bsmo-tallerex://?done=1&oauth_verifier=v", web.getStringExtra("url"));
		assertTrue(callback.isFinishing());
	}

	/** The browser's callback starts the app afresh: no screen opened the login, and it still completes. */
	@Test
	public void withTokenAndNoOpenerLogsInAndReturnsToTheGame() throws Exception {
		// The server knows tok-shin as user 1001.
		PlatformServer.addUser("tok-shin", "1001", "Shin");
		Activity callback = open("bsmo-tallerex://callback?access_token=tok-shin");
		// Login completes asynchronously, and the callback finishes only once it is done, so
		// isFinishing serves as the wait condition.
		await(callback::isFinishing);
		assertEquals(ShinChanPluginActivity.class.getName(), lastStarted().getComponent().getClassName());
		// The current user's id comes from the server's answer for the token.
		assertEquals("1001", Dranobex.getSharedInstance().getCurrentUser().getUserId());
	}

	@Test
	public void withoutTokenReturnsToTheGameLoggedOut() {
		Activity callback = open("bsmo-tallerex://callback?error=access_denied");
		Intent game = lastStarted();
		assertEquals(ShinChanPluginActivity.class.getName(), game.getComponent().getClassName());
		// A return without a token carries no extras to the game.
		assertNull(game.getExtras());
		assertTrue(callback.isFinishing());
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
	}

	/** The server refuses the token: "authError" alerts, and its button opens the login page again. */
	@Test
	public void refusedTokenAlertsAndReopensLogin() throws Exception {
		// tok-unknown is not registered, so the server refuses it.
		Activity callback = open("bsmo-tallerex://callback?access_token=tok-unknown");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The callback is already finishing while its alert is shown.
		assertTrue(callback.isFinishing());
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your login has expired. Please log in again.", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, and idling runs it before lastStarted is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = lastStarted();
		assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(BsmoInternalConstant.URL_LOGIN, login.getStringExtra("url"));
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
	}
}
