/*
 * Calls the SDK's API classes (app use, profile, coins, chara points, feed and timeline, image
 * upload and download, ad view) against PlatformServer running in-process. setUp starts the server
 * and DranobexActivity with nobody logged in and registers tok-1 as user 42. Each test then logs
 * in through preferences and authorization, issues calls with a Result listener, waits on the main
 * looper for the callback, and checks both the returned values and the requests the server
 * recorded.
 */
package com.tallerex.dranobex.sdk.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.syvivex.shinchanplugin.DranobexActivity;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoAdView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.PlatformServer;

/** The platform calls over the server stand-in, through BsmoRequestDownloaderImpl. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {

	/** Keeps what a call returned. */
	public static class Result<T> implements BsmoOnRequestResultListener<T> {
		/**
		 * -100 means no callback yet, and await polls until status moves off it; 0 cannot serve as
		 * that mark, because locally rejected calls report status 0. error stays 0 unless onError
		 * ran.
		 */
		public int status = -100, error;
		public T value;
		public void onResponse(int statusCode, T response) { status = statusCode; value = response; }
		/**
		 * value is left untouched here, so after a failed call it is still null.
		 */
		public void onError(int errorCode, int statusCode) { status = statusCode; error = errorCode; }
		public Result<T> await() throws InterruptedException {
			PlatformCallsTest.await(() -> status != -100);
			return this;
		}
	}

	/** Runs the main looper, where the downloader hands its results, until done (10 s at most). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Each pass idles the main looper, where results are delivered, and then sleeps 5 ms; the
		// loop stops when done turns true or after 10000 ms, and a timeout throws nothing, so the
		// caller's assertions fail on the unchanged state.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last idle runs tasks queued in the same pass that made done true, such as a dialog
		// shown after the callback, before any assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the server and the SDK's activity (which issues the install key) with nobody logged in. */
	public static Activity startDranobex() throws Exception {
		// start and then reset run before every test, so the one-issue count in
		// installKeyIssuedOnceThenSentWithAppUse only sees requests made in that test.
		PlatformServer.start();
		PlatformServer.reset();
		ActivityController<DranobexActivity> controller = Robolectric.buildActivity(DranobexActivity.class);
		// The activity is made current and authorization runs before setup, so the SDK is logged
		// out and has an activity when the activity's lifecycle starts.
		BsmoHelpers.setCurrentActivity(controller.get());
		Dranobex.getSharedInstance().authorization(controller.get(), null);
		return controller.setup().get();
	}

	/** Logs the user in as the OAuth callback leaves it: token and id stored, then authorization. */
	public static void login(Activity activity, String token, String id, String nickname) {
		// commit writes the preferences synchronously, so the authorization on the next line reads
		// the new token, id and nickname.
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token)
				.putString("userId", id).putString("nickname", nickname).commit();
		Dranobex.getSharedInstance().authorization(activity, null);
	}

	/**
	 * A fresh DranobexActivity for each test, set by setUp; login passes it to authorization.
	 */
	Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = startDranobex();
		// The map returned by addUser is what the server serves as user 42's profile, so the extra
		// "hobby" field shows up in the full and additional profile calls but not in the basic
		// one.
		PlatformServer.addUser("tok-1", "42", "Shin").put("hobby", "action mask");
	}

	@AfterClass
	public static void stopServer() {
		PlatformServer.stop();
	}

	@Test
	public void installKeyIssuedOnceThenSentWithAppUse() throws Exception {
		// The key is issued asynchronously after the activity starts, so the test waits until it
		// is non-null.
		await(() -> Dranobex.getSharedInstance().getInstallKey() != null);
		String key = Dranobex.getSharedInstance().getInstallKey();
		assertNotNull(key);
		// A second start of the activity; together with the count below, this checks that it does
		// not issue a new key.
		Robolectric.buildActivity(DranobexActivity.class).setup();
		login(activity, "tok-1", "42", "Shin");
		Dranobex.getSharedInstance().setAppUseOption("campaign-3");
		Result<HashMap<String, String>> use = new Result<HashMap<String, String>>();
		new BsmoAppUse().registAppUse(use);
		// The response carries back the install key, the option set by setAppUseOption and the
		// logged-in user's id, showing that registAppUse sent all three.
		assertEquals(key, use.await().value.get("installKey"));
		assertEquals("campaign-3", use.value.get("option"));
		assertEquals("42", use.value.get("id"));
		// Counts issue requests across the whole request log: exactly one, despite two activity
		// starts.
		int issued = 0;
		for (PlatformServer.Request r : PlatformServer.requests) {
			issued += r.path.equals("/rest/wapi/install/@issue/") ? 1 : 0;
		}
		assertEquals(1, issued);
	}

	@Test
	public void profileOfMeAndById() throws Exception {
		login(activity, "tok-1", "42", "Shin");
		Result<HashMap<String, String>> self = new Result<HashMap<String, String>>();
		Dranobex.getSharedInstance().getCurrentUser().getMySelf(self);
		assertEquals("Shin", self.await().value.get("nickname"));
		assertEquals("action mask", self.value.get("hobby"));
		Result<HashMap<String, String>> basic = new Result<HashMap<String, String>>();
		// getBasic by id returns basic fields only, which is why hobby is null.
		new BsmoPerson(null).getBasic("42", basic);
		assertEquals("Shin", basic.await().value.get("nickname"));
		assertNull(basic.value.get("hobby"));
		Result<HashMap<String, String>> additional = new Result<HashMap<String, String>>();
		// Asking for the "hobby" additional field returns only that field, so nickname is null.
		new BsmoUser(null).getMyAdditional("hobby", additional);
		assertEquals("action mask", additional.await().value.get("hobby"));
		assertNull(additional.value.get("nickname"));
		assertEquals("json", PlatformServer.lastRequest("/rest/wapi/person/@me/@additional/").params.get("format"));
	}

	@Test
	public void coinsSpentFromTheBalanceAndOverspendFails() throws Exception {
		login(activity, "tok-1", "42", "Shin");
		// User 42 starts with a balance of 100.
		PlatformServer.coins.put("42", 100);
		Result<HashMap<String, String>> spend = new Result<HashMap<String, String>>();
		new BsmoCoin().putCoinSpend("item-7", 30, "cookie", spend);
		// 100 − 30 = 70; the balance comes back as a string.
		assertEquals("70", spend.await().value.get("balance"));
		assertEquals("cookie", PlatformServer.lastRequest("/rest/wapi/coin/@spend/").params.get("description"));
		assertEquals("YOUR_CONSUMER_KEY", PlatformServer.lastRequest("/rest/wapi/coin/@spend/").params.get("consumerKey"));
		Result<HashMap<String, String>> ref = new Result<HashMap<String, String>>();
		new BsmoCoin().getCoinRef(ref);
		assertEquals("70", ref.await().value.get("coin"));
		Result<HashMap<String, String>> over = new Result<HashMap<String, String>>();
		// 71 is more than the 70 left, so the server rejects the spend and onError sets both error
		// and status to 400.
		new BsmoCoin().putCoinSpend("item-8", 71, null, over);
		assertEquals(400, over.await().error);
		assertEquals(400, over.status);
	}

	@Test
	public void charaPointsPutThenListed() throws Exception {
		login(activity, "tok-1", "42", "Shin");
		// "kaba" is put twice and "buri" once; each put is awaited, so they run in order.
		for (String id : new String[] { "kaba", "kaba", "buri" }) {
			Result<HashMap<String, String>> put = new Result<HashMap<String, String>>();
			new BsmoCharaPoint().putCharapoint(id, put);
			put.await();
		}
		Result<BsmoResponseListObject> all = new Result<BsmoResponseListObject>();
		new BsmoCharaPoint().getCharaPoint(all);
		// Two distinct ids, so totalResults is 2.
		assertEquals(2, all.await().value.totalResults);
		Result<BsmoResponseListObject> one = new Result<BsmoResponseListObject>();
		new BsmoCharaPoint().getCharaPoint("kaba", null, one);
		// kaba's point is "2" because it was put twice.
		assertEquals("2", one.await().value.entry.get(0).get("point"));
	}

	@Test
	public void feedAndTimelinePostedOrRejectedLocally() throws Exception {
		login(activity, "tok-1", "42", "Shin");
		Result<Boolean> feed = new Result<Boolean>();
		new BsmoFeed().requestFeed("Hello", "1", feed);
		assertTrue(feed.await().value);
		Result<Boolean> post = new Result<Boolean>();
		new BsmoTimeLine().postTimeLine(3, "Ora!", post);
		assertTrue(post.await().value);
		assertEquals("3", PlatformServer.lastRequest("/rest/wapi/timeline/@post/").params.get("tagId"));
		// The request count is taken before the three calls that must be refused without reaching
		// the server.
		int sent = PlatformServer.requests.size();
		Result<Boolean> longFeed = new Result<Boolean>(), noPost = new Result<Boolean>(), longPost = new Result<Boolean>();
		// new char[1001] holds NUL characters, which replace turns into 1001 'a's: a feed text too
		// long to be sent.
		new BsmoFeed().requestFeed(new String(new char[1001]).replace('\0', 'a'), null, longFeed);
		new BsmoTimeLine().postTimeLine(null, null, noPost);
		// Null text and a 121-character text are both refused for the timeline.
		new BsmoTimeLine().postTimeLine(null, new String(new char[121]).replace('\0', 'a'), longPost);
		for (Result<Boolean> r : java.util.Arrays.asList(longFeed, noPost, longPost)) {
			// A local refusal reports error -5 with status 0, since no HTTP exchange took place.
			assertEquals(-5, r.error);
			assertEquals(0, r.status);
		}
		// An unchanged count shows that none of the three refused calls reached the server.
		assertEquals(sent, PlatformServer.requests.size());
	}

	@Test
	public void timelineImageUploadedThenDownloaded() throws Exception {
		login(activity, "tok-1", "42", "Shin");
		File png = new File(activity.getCacheDir(), "shot.png");
		// The server accepts this file as an image and, further down, refuses note.txt; the round
		// trip compares these bytes exactly.
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 13, 10 });
		Result<String> up = new Result<String>();
		new BsmoTimeLine().uploadImg("42", png.getPath(), up);
		// The upload's value is the URL of the stored image.
		assertTrue(up.await().value.startsWith("https://imgup.service.example/image/get/"));
		assertEquals("42", PlatformServer.lastRequest("/image/regist/timeline/").params.get("memberId"));
		File saved = new File(activity.getCacheDir(), "saved");
		Result<String> down = new Result<String>();
		// Downloads that URL into saved; the callback's value is the destination path.
		new BsmoRequestDownloader().startRequestResponseFile(up.value, new HashMap<String, String>(), saved.getPath(), down);
		assertEquals(saved.getPath(), down.await().value);
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(saved.toPath()));
		File text = new File(activity.getCacheDir(), "note.txt");
		Files.write(text.toPath(), new byte[] { 'h', 'i' });
		Result<String> notImage = new Result<String>();
		new BsmoTimeLine().uploadImg("42", text.getPath(), notImage);
		// The server answered with HTTP 200 yet refused the upload, which reaches the listener as
		// error 999 alongside status 200.
		assertEquals(999, notImage.await().error);
		assertEquals(200, notImage.status);
	}

	@Test
	public void adViewLoadsTheAdHtml() throws Exception {
		PlatformServer.ads.put("place-1", "<p>Chocobi</p>");
		BsmoAdView view = new BsmoAdView(activity);
		Result<Boolean> loaded = new Result<Boolean>();
		view.loadAd("place-1", loaded);
		assertTrue(loaded.await().value);
		// The ad view's first child is a WebView, and the ad HTML is loaded into it as data.
		assertEquals("<p>Chocobi</p>", shadowOf((WebView) view.getChildAt(0)).getLastLoadData().data);
		Result<Boolean> missing = new Result<Boolean>();
		view.loadAd("place-2", missing);
		// The server has no ad for place-2 and answers 404.
		assertEquals(404, missing.await().error);
	}

	@Test
	public void rejectedTokenLogsOutAndAlerts() throws Exception {
		// tok-expired is not registered on the server, so any authorized call is refused with 401.
		login(activity, "tok-expired", "42", "Shin");
		Result<HashMap<String, String>> ref = new Result<HashMap<String, String>>();
		new BsmoCoin().getCoinRef(ref);
		assertEquals(401, ref.await().error);
		assertEquals(401, ref.status);
		// The alert is shown after the callback, so the test waits for it separately.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The 401 clears the token both in memory and in the stored preferences.
		assertNull(Dranobex.getSharedInstance().getAccessToken());
		assertNull(BsmoHelpers.getSharedPreferencesPrivate().getString("access_token", null));
		assertEquals(activity.getString(com.tallerex.CrayonShinchan.R.string.bsmo_error_invalid_accesstoken),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(Dranobex.getSharedInstance().isAuthorized());
	}
}
