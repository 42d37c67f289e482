/*
 * Runs the Dranobex SDK screens under Robolectric, starting from the launcher's static Call*
 * methods, against PlatformServer, and checks the GameData messages the launcher sends to Unity.
 * Each flow starts DranobexActivity from the launcher. startLast then plays each started activity
 * in turn, navigate drives the web screen through its WebViewClient, and returnTo hands
 * DranobexActivity's final result back to the launcher. The server's answers are delivered through
 * the main looper, so await and settleCalls keep running it. resetDranobex and settleCalls bracket
 * every test here and in ShinChanPluginActivityTest, which shares these static helpers.
 */
package com.syvivex.shinchanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.syvivex.shinchanplugin.iab.IABPlugin;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoOAuthCallbackActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.PlatformServer;

/** Dranobex login, dashboard and customer contact, and the result branches, from Unity's side through the current generation; the helpers serve the older one's test too. */
@RunWith(RobolectricTestRunner.class)
public class DranobexRoundTripTest {

	@Before
	public void reset() throws Exception {
		resetDranobex();
	}

	@After
	public void settle() throws InterruptedException {
		settleCalls();
	}

	/** Nobody logged in, no messages; the server stand-in keeps running. */
	public static void resetDranobex() throws Exception {
		PlatformServer.start();
		UnityPlayer.messages.clear();
		// DranobexActivity is built but not created, only so that the SDK has some current
		// activity to hold.
		BsmoHelpers.setCurrentActivity(Robolectric.buildActivity(DranobexActivity.class).get());
		BsmoHelpers.setAuthorizationActivity(null);
		// Clears the stored user so that no login carries over from an earlier test.
		Dranobex.getSharedInstance().removeUserInfo();
	}

	/** Lets calls still under way answer here, not in the next test. */
	public static void settleCalls() throws InterruptedException {
		// Repeats until a full 100 ms pause passes with no new request recorded by the server. n
		// starts at -1 so the body runs at least once, even when the count is 0. Each round idles
		// the main looper, so answers that have arrived can post follow-up requests. Example: if
		// the counts read are 0, then 2, then 2, the loop stops at the third check.
		for (int n = -1; n != PlatformServer.requests.size(); Thread.sleep(100)) {
			n = PlatformServer.requests.size();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper, where the SDK gets the server's answers, a task at a time until done. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs queued tasks one at a time so that done is checked between tasks, and sleeps 5 ms
		// whenever the queue is empty so server answers can be posted. It gives up after 10 s, and
		// the final assertTrue then fails the test instead of letting it hang.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The activity started last (earlier ones are dropped). */
	public static Intent lastStarted() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Clearing after the read means a later call sees only activities started after this one;
		// if nothing was started, the result is null.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return last;
	}

	/** Plays the activity started last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startLast() throws ClassNotFoundException {
		Intent intent = lastStarted();
		// The class comes from the intent's component name, and the intent is passed to the
		// controller so the activity sees its extras. setup drives the activity through create,
		// start and resume.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/**
	 * Plays the activity started last while the server holds its answers, so that none lands before
	 * returnTo reads the result the activity finished with (a later one would overwrite it here).
	 */
	public static <T extends Activity> T startLastHoldingAnswers() throws ClassNotFoundException {
		synchronized (PlatformServer.class) {
			// The lock is released only after setup has finished, so no held answer can land while
			// the activity is being created.
			return startLast();
		}
	}

	/** Waits until the activity finishes and hands the result it finished with (the one Android keeps) to the launcher. */
	public static void returnTo(Activity launcher, Activity dranobex) throws InterruptedException {
		// The result is read only once isFinishing is true, because the activity sets its result
		// before it finishes and Android keeps the last one set.
		await(dranobex::isFinishing);
		// Passing the activity's own starting intent lets Robolectric match the pending request,
		// so the launcher's onActivityResult gets the right request code.
		shadowOf(launcher).receiveResult(dranobex.getIntent(), shadowOf(dranobex).getResultCode(), shadowOf(dranobex).getResultIntent());
	}

	public static WebView webView(Activity screen) {
		// The web view is found by its resource name "webview" in the screen's package, through
		// getIdentifier.
		return screen.findViewById(screen.getResources().getIdentifier("webview", "id", screen.getPackageName()));
	}

	/** Plays the page's navigation to url inside the screen. */
	public static void navigate(Activity screen, String url) {
		WebView web = webView(screen);
		// Calls the screen's WebViewClient directly, as if the page had navigated; the boolean
		// returned, whether the client took the URL, is ignored.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Logs a user in as the OAuth callback leaves it. */
	public static void login(String token, String id) {
		// The user is registered on the server before the SDK's authorization call, so the token
		// is known when that call checks it.
		PlatformServer.addUser(token, id, "user " + id);
		// commit writes synchronously, so the token and user id are stored before authorization
		// reads them.
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token).putString("userId", id).commit();
		Dranobex.getSharedInstance().authorization(BsmoHelpers.getCurrentActivity(), null);
	}

	public static void assertMessages(String... methodAndMessage) {
		// Arguments come in pairs of method and message, so 2n strings expect exactly n messages,
		// all sent to GameData and in that order; with no arguments, the check is that nothing was
		// sent.
		assertEquals(methodAndMessage.length / 2, UnityPlayer.messages.size());
		for (int i = 0; i < methodAndMessage.length; i += 2) {
			String[] m = UnityPlayer.messages.get(i / 2);
			assertEquals("GameData", m[0]);
			// Joining method and message shows both at once when the assertion fails.
			assertEquals(methodAndMessage[i] + ":" + methodAndMessage[i + 1], m[1] + ":" + m[2]);
		}
	}

	@Test
	public void loginThroughBrowserCallbackSendsNewIdAndAppUseOption() throws Exception {
		PlatformServer.addUser("tok-shin", "1001", "Shin");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// "campaign-7" must reach the server as the option parameter of the app_use registration,
		// as checked below.
		ShinChanPluginActivity.CallDranobexSDKLogin(launcher, "campaign-7");
		Activity dranobex = startLast();
		// The launcher starts DranobexActivity, and DranobexActivity starts the web screen; each
		// startLast plays one of them, in that order.
		Activity screen = startLast();
		assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(webView(screen)).getLastLoadedUrl());
		navigate(screen, "app://yes");
		Intent browser = lastStarted();
		assertEquals("bsmo-tallerex://callback", browser.getData().getQueryParameter("callback_url"));
		assertTrue(screen.isFinishing());
		// The browser opens the callback URL after the login.
		Activity callback = Robolectric.buildActivity(BsmoOAuthCallbackActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("bsmo-tallerex://callback?access_token=tok-shin"))).setup().get();
		// Both DranobexActivity and the callback activity finish only after the server has
		// answered, so each is awaited before the messages are checked.
		returnTo(launcher, dranobex);
		await(callback::isFinishing);

		// One UpdateDranobexId message, carrying the id 1001 that the server holds for tok-shin.
		assertMessages("UpdateDranobexId", "1001");
		assertEquals("campaign-7", PlatformServer.lastRequest("/rest/wapi/app_use/@regist/").params.get("option"));
		assertEquals("tok-shin", PlatformServer.lastRequest("/rest/wapi/app_use/@regist/").params.get("accessToken"));
		// The callback activity ends by starting the launcher again.
		assertEquals(ShinChanPluginActivity.class.getName(), lastStarted().getComponent().getClassName());
		ShinChanPluginActivity.CallRequestDranobexId(launcher);
		// Asking for the id after login adds a SetDranobexId with the same 1001 after the earlier
		// message.
		returnTo(launcher, startLast());
		assertMessages("UpdateDranobexId", "1001", "SetDranobexId", "1001");
	}

	@Test
	public void loginAsAnotherUserInDashboardResetsLogin() throws Exception {
		login("tok-shin", "1001");
		PlatformServer.addUser("tok-kazama", "1002", "Kazama");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		Activity screen = startLast();
		assertEquals("file:///android_asset/bsmo_html/index.html", shadowOf(webView(screen)).getLastLoadedUrl());
		navigate(screen, "app://logined?access_token=tok-kazama");
		// The callback activity is started by the logined navigation, and it is played with the
		// answers held, for the reason given on startLastHoldingAnswers.
		Activity callback = startLastHoldingAnswers();
		returnTo(launcher, dranobex);
		await(callback::isFinishing);

		// Switching to another user gives ResetLogin with an empty message, and the SDK's current
		// user becomes 1002.
		assertMessages("ResetLogin", "");
		assertEquals("1002", Dranobex.getSharedInstance().getCurrentUser().getUserId());
	}

	@Test
	public void logoutInDashboardResetsLogin() throws Exception {
		login("tok-shin", "1001");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		Activity screen = startLast();
		// The logout page URL alone is enough for the screen to log the user out and end with a
		// ResetLogin.
		navigate(screen, "https://www.sdk-portal.example/m/login/logout.htm");
		returnTo(launcher, dranobex);

		assertMessages("ResetLogin", "");
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
	}

	/** The platform refuses the token while the dashboard is open: the game resets, and the login the alert opens completes. */
	@Test
	public void refusedTokenInDashboardResetsAndLogsInAgain() throws Exception {
		login("tok-shin", "1001");
		PlatformServer.addUser("tok-kazama", "1002", "Kazama");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		Activity screen = startLast();
		// Settling first means the calls made while the dashboard opens are answered while the
		// token is still accepted.
		settleCalls();
		PlatformServer.tokens.remove("tok-shin"); // from now on the platform refuses the token
		// Navigating to this page leads to a server call that the server now refuses, and the
		// refusal shows the alert awaited next.
		navigate(screen, "https://www.sdk-portal.example/m/myprofile/complete.htm");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// DranobexActivity's reset result is delivered before the alert's OK starts the new login.
		returnTo(launcher, dranobex);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The OK click starts a login screen; idling lets it start, and startLast plays it for the
		// second user's logined navigation.
		navigate(startLast(), "app://logined?access_token=tok-kazama");
		Activity callback = startLast();
		await(callback::isFinishing);

		assertMessages("ResetLogin", "");
		assertEquals("1002", Dranobex.getSharedInstance().getCurrentUser().getUserId());
	}

	@Test
	public void dashboardOpensLoginPageAndClosingReturnsToGame() throws Exception {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		ShinChanPluginActivity.CallDranobexDashboard(launcher);
		Activity dranobex = startLast();
		BsmoWebActivity screen = startLast();
		WebView web = webView(screen);
		// With no user logged in, the dashboard opens the login URL. Its headers mark the request
		// as coming from the dashboard and carry the configured consumer key.
		assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(web).getLastLoadedUrl());
		assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("bsmodashboard"));
		assertEquals("YOUR_CONSUMER_KEY", shadowOf(web).getLastAdditionalHttpHeaders().get("consumerkey"));

		// Back finishes the web screen; its canceled result is then handed to DranobexActivity by
		// hand, because nothing here delivers it automatically.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		shadowOf(dranobex).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		returnTo(launcher, dranobex);
		// Closing without logging in sends no message to Unity.
		assertMessages();
	}

	@Test
	public void contactPageCarriesCustomerHeaders() throws Exception {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// The customer info set here comes back as headers on the contact page; the game uid is
		// form-encoded, so its space becomes "+".
		ShinChanPluginActivity.CallSetCustomerInfo(launcher, "player 7", "2.0.1", "Kazama");
		ShinChanPluginActivity.CallDranobexCustomerInfo(launcher);
		// The first activity started is DranobexActivity, played only so that it starts the web
		// screen.
		startLast();
		WebView web = webView(startLast());
		assertEquals("https://www.sdk-portal.example/m/contact_app/input.htm", shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("player+7", headers.get("bsmogameuid"));
		assertEquals("2.0.1", headers.get("bsmogameversion"));
		assertEquals("Kazama", headers.get("bsmonickname"));
		assertEquals("YOUR_APP_ID", headers.get("bsmogameid"));
		assertEquals("1", headers.get("bsmodashboard"));
	}

	/** The SDK's notifications while DranobexActivity is in front, and what the launcher makes of each result. */
	@Test
	public void notificationsGiveResultsTheLauncherSortsOut() throws Exception {
		login("tok-shin", "1001");
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// Each case is {launcher call, notification posted while DranobexActivity is in front}:
		// "3" opens the dashboard and any other value opens the contact page. The trailing
		// comments give the result code each notification leads to and what Unity should receive.
		String[][] cases = {
				{ "3", "completeAuth" }, // 200 for the dashboard: nothing
				{ "4", "completeAuth" }, // 200 for the contact page: nothing
				{ "3", "dashboardClosed" }, // 0: to super, nothing
				{ "4", "userChanged" }, // 500: ResetLogin
				{ "3", "PFversionError" }, // 500: ResetLogin
		};
		for (String[] c : cases) {
			if (c[0].equals("3")) ShinChanPluginActivity.CallDranobexDashboard(launcher);
			else ShinChanPluginActivity.CallDranobexCustomerInfo(launcher);
			Activity dranobex = startLast();
			BsmoNotificationCenter.getSharedInstance().postNotification(c[1]);
			returnTo(launcher, dranobex);
		}
		// Only the last two cases send ResetLogin; the first three send nothing.
		assertMessages("ResetLogin", "", "ResetLogin", "");
	}

	@Test
	public void resultAfterBillingInitStillReachesUnity() throws Exception {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// A live billing client is set up first; the id result must still reach Unity as
		// SetDranobexId.
		IABPlugin.getInstance().init(false, "[\"coin_100\"]", null);
		assertNotNull(IABPlugin.getInstance().billingClient);
		ShinChanPluginActivity.CallRequestDranobexId(launcher);
		returnTo(launcher, startLast());

		// The same check for the older launcher, with billing initialized again after it starts;
		// nobody is logged in, so both ids are empty.
		Activity older = Robolectric.buildActivity(jp.co.calrabex.ShinChanPluginActivity.class).setup().get();
		IABPlugin.getInstance().init(false, "[\"coin_100\"]", null);
		jp.co.calrabex.ShinChanPluginActivity.CallRequestDranobexId(older);
		returnTo(older, startLast());
		assertMessages("SetDranobexId", "", "SetDranobexId", "");
	}
}
