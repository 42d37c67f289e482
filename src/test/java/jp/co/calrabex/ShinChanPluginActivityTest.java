/*
 * Drives the launcher's Dranobex ID request, login and dashboard calls as Unity would, and checks
 * the messages Unity receives. The test steps through each activity the launcher chain starts,
 * using the static helpers imported from DranobexRoundTripTest. Those helpers also load a URL into
 * a web screen, hand control back to the launcher and wait on a condition. resetDranobex before
 * each test and settleCalls after it keep one test's login state and pending calls out of the
 * next.
 */
package jp.co.calrabex;

import static com.syvivex.shinchanplugin.DranobexRoundTripTest.assertMessages;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.await;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.login;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.navigate;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.returnTo;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.startLast;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.startLastHoldingAnswers;
import static com.syvivex.shinchanplugin.DranobexRoundTripTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.syvivex.shinchanplugin.DranobexRoundTripTest;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.PlatformServer;

/** Dranobex ID, login and dashboard from Unity's side through the older generation's launcher and DranobexActivity. */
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
	public void idBeforeAndAfterLoginReachesUnity() throws Exception {
		// The server knows this token, so the login redirect below resolves to user id 2001.
		PlatformServer.addUser("tok-masao", "2001", "Masao");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// The first ID request comes before any login, so Unity receives SetDranobexId with an
		// empty id.
		ShinChanPluginActivity.CallRequestDranobexId(launcher);
		returnTo(launcher, startLast());

		ShinChanPluginActivity.CallDranobexSDKLogin(launcher);
		Activity dranobex = startLast();
		Activity screen = startLast();
		// Navigating to the logged-in redirect with the token starts a callback activity, which
		// the test waits on until it finishes.
		navigate(screen, "app://logined?access_token=tok-masao");
		Activity callback = startLast();
		await(callback::isFinishing);
		// The login screen's result reaches DranobexActivity when it comes back to the front.
		assertFalse(dranobex.isFinishing());
		// Handing RESULT_CANCELED back with the web screen's intent plays that screen returning to
		// DranobexActivity. Only then is control returned to the launcher.
		shadowOf(dranobex).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		returnTo(launcher, dranobex);

		ShinChanPluginActivity.CallRequestDranobexId(launcher);
		returnTo(launcher, startLast());
		// The expected order is the empty ID from before login, then the update sent when login
		// completes, then the ID from the second request.
		assertMessages("SetDranobexId", "", "UpdateDranobexId", "2001", "SetDranobexId", "2001");
	}

	@Test
	public void anotherUserOrVersionUpResetsLogin() throws Exception {
		// The earlier login is user 2001, so logging in through the dashboard as 2002 is a
		// different user and yields the first ResetLogin.
		login("tok-masao", "2001");
		PlatformServer.addUser("tok-nene", "2002", "Nene");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		navigate(startLast(), "app://logined?access_token=tok-nene");
		// Here the callback is started with startLastHoldingAnswers. The dashboard also returns to
		// the launcher before the callback is awaited, the reverse of the first test's order.
		Activity callback = startLastHoldingAnswers();
		returnTo(launcher, dranobex);
		await(callback::isFinishing);

		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		dranobex = startLast();
		// Posting PFversionError while the dashboard is up yields the second ResetLogin.
		BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError");
		returnTo(launcher, dranobex);
		assertMessages("ResetLogin", "", "ResetLogin", "");
	}

	@Test
	public void dashboardShowsLoginPageAndClosingReturnsToGame() throws Exception {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		BsmoWebActivity screen = startLast();
		// With nobody logged in, the dashboard opens the login URL in its web screen.
		assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(webView(screen)).getLastLoadedUrl());
		// Back on the web screen, then a cancelled result, closes the dashboard without a login.
		// The empty assertMessages shows Unity received nothing.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(dranobex).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		returnTo(launcher, dranobex);
		assertMessages();
	}
}
