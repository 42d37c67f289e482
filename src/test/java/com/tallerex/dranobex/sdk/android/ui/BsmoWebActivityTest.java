/*
 * Drives BsmoLoginActivity, the dashboard web screen, along with the chat screen and the status
 * bar. URLs are handed to the screen's WebViewClient the way a page would load them, and the tests
 * read back what the shadow WebView loaded last (URL and headers), which activities started, which
 * dialogs showed and which requests PlatformServer recorded. Before each test nobody is logged in
 * and tok-1 is known as user 42; login, open, route, web, next and alerted are the shared steps.
 */
package com.tallerex.dranobex.sdk.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.tallerex.CrayonShinchan.R;
import com.tallerex.dranobex.sdk.android.api.BsmoContactAppObject;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.dranobex.chat.BsmoChatWebActivity;
import standin.server.PlatformServer;

/** The dashboard web screen's routing, close button, toolbar, back key, image upload, chat screen and status bar. */
@RunWith(RobolectricTestRunner.class)
public class BsmoWebActivityTest {

	/**
	 * Portal pages are built on this base; the screen routes by host and path.
	 */
	static final String PORTAL = "https://www.sdk-portal.example";

	/** Nobody logged in; the platform server stand-in knows the user of token tok-1. */
	@Before
	public void loggedOut() throws Exception {
		PlatformServer.start();
		PlatformServer.reset();
		PlatformServer.addUser("tok-1", "42", "Shin");
		// The application context is set directly, so preference access works without any current
		// activity.
		BsmoHelpers.applicationContext = RuntimeEnvironment.getApplication();
		BsmoHelpers.setCurrentActivity(null);
		// With no stored token, authorization leaves the SDK logged out.
		Dranobex.getSharedInstance().authorization(null, null);
	}

	@AfterClass
	public static void stopServer() {
		PlatformServer.stop();
	}

	/** The gallery's media provider: a picked image's file path, as MediaStore gives it. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Same polling as PlatformCallsTest.await: it returns silently after 10 s and does no final
	 * idle.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The page asks for an image, the gallery hands back the file, and the screen uploads it. */
	static void pick(Activity screen, String file) {
		route(screen, "app://image?callback=onImage");
		// The image request opens a chooser; item 1 is the gallery entry, which starts an
		// ACTION_GET_CONTENT picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// receiveResult delivers the content URI to the screen as the picker's result, which
		// starts the upload.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + file)));
	}

	@Test
	public void galleryImageUploadedAndPageTold() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		// The profile map is kept so the test can change the nickname on the server later.
		Map<String, String> profile = PlatformServer.people.get("42");
		login("tok-1", "42");
		BsmoLoginActivity screen = open(PORTAL + "/m/myprofile/edit.htm");
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		// Writes a real 4×3 PNG that the server accepts as an image.
		ImageIO.write(image, "png", new File(screen.getFilesDir(), "7.png"));
		ShadowWebView web = web(screen);
		pick(screen, "7.png");
		// The upload is finished when the screen loads a javascript: URL into the page.
		await(() -> web.getLastLoadedUrl().startsWith("javascript:"));
		PlatformServer.Request upload = PlatformServer.lastRequest("/image/regist/timeline/");
		assertEquals("42", upload.params.get("memberId"));
		assertEquals("tok-1", upload.params.get("accessToken"));
		// The upload carries the logged-in user's id and token, and the file's exact bytes as
		// "imageFile".
		assertArrayEquals(Files.readAllBytes(new File(screen.getFilesDir(), "7.png").toPath()), upload.files.get("imageFile"));
		String told = web.getLastLoadedUrl();
		// The callback name comes from the request's callback parameter; its argument is the image
		// URL built from the only stored image key.
		assertEquals("javascript:onImage('https://imgup.service.example/image/get/" + PlatformServer.images.keySet().iterator().next() + "')", told);

		// A file the server refuses as an image: the alert, and the page is not told.
		Files.write(new File(screen.getFilesDir(), "8.txt").toPath(), "not an image".getBytes());
		pick(screen, "8.txt");
		await(() -> alerted("The image could not be uploaded."));
		assertTrue(alerted("The image could not be uploaded."));
		// Still one stored image, and the last loaded URL is unchanged, so the page was not told.
		assertEquals(1, PlatformServer.images.size());
		assertEquals(told, web.getLastLoadedUrl());

		// The profile complete page refreshes the current user from the server.
		profile.put("nickname", "Shin-chan");
		route(screen, PORTAL + "/m/myprofile/complete.htm");
		// The complete page makes the screen fetch the current user again; the test waits for the
		// new nickname to arrive.
		await(() -> "Shin-chan".equals(Dranobex.getSharedInstance().getCurrentUser().getNickname()));
		assertEquals("Shin-chan", Dranobex.getSharedInstance().getCurrentUser().getNickname());
		assertEquals(PORTAL + "/m/myprofile/complete.htm", web.getLastLoadedUrl());
	}

	static void login(String token, String userId) {
		BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token)
				.putString("userId", userId).putString("nickname", "Shin").commit();
		// With no activity, authorization still picks up the token just stored in preferences.
		Dranobex.getSharedInstance().authorization(null, null);
	}

	static BsmoLoginActivity open(String url) {
		// The "url" extra is the first page the screen loads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BsmoLoginActivity.class).putExtra("url", url);
		return Robolectric.buildActivity(BsmoLoginActivity.class, intent).setup().get();
	}

	static ShadowWebView web(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.webview));
	}

	/** Opens the URL as the page would, then runs what the screen posted. */
	static void route(Activity screen, String url) {
		WebView webview = screen.findViewById(R.id.webview);
		// The client is called directly; its return value is ignored, and the effects are read
		// from the loaded URLs, the started activities and the dialogs.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
		// Idling runs whatever the screen posted while routing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean alerted(String message) {
		// Scans every dialog shown, not just the latest, since another dialog may have opened
		// after the one being sought.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
				return true;
			}
		}
		return false;
	}

	static Intent next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void intentsAndOutsideViewers() {
		BsmoLoginActivity screen = open(PORTAL + "/m/");
		String[][] cases = {
				{"mailto:help@sdk-portal.example", Intent.ACTION_SENDTO},
				{"tel:0312345678", Intent.ACTION_DIAL},
				{"market://details?id=com.tallerex.CrayonShinchan", Intent.ACTION_VIEW},
				{"https://news.other.example/item", Intent.ACTION_VIEW},
				{PORTAL + "/m/news/1.htm?newwindow=1", Intent.ACTION_VIEW}};
		// Each case opens an outside activity with the URL as its data; newwindow=1 sends even a
		// portal page outside, and the web view stays on /m/.
		for (String[] c : cases) {
			route(screen, c[0]);
			Intent intent = next(screen);
			assertEquals(c[0], c[1], intent.getAction());
			assertEquals(Uri.parse(c[0]), intent.getData());
		}
		assertEquals(PORTAL + "/m/", web(screen).getLastLoadedUrl());
	}

	@Test
	public void portalPagesGetTheirHeaders() {
		login("tok-1", "42");
		Dranobex.getSharedInstance().setContactAppParam(new BsmoContactAppObject());
		Dranobex.getSharedInstance().contactAppParam.gameUid = "player 1";
		BsmoLoginActivity screen = open("file:///m/dashboard/?to=mypage");
		ShadowWebView web = web(screen);
		assertEquals(PORTAL + "/m/dashboard/?to=mypage", web.getLastLoadedUrl());
		assertEquals("tok-1", web.getLastAdditionalHttpHeaders().get("accesstoken"));
		assertEquals("YOUR_CONSUMER_KEY", web.getLastAdditionalHttpHeaders().get("consumerkey"));

		route(screen, "file:///m/apps/");
		assertEquals("http://www.sdk-portal.example/m/apps/", web.getLastLoadedUrl());
		assertTrue(web.getLastAdditionalHttpHeaders().isEmpty());

		for (String url : new String[] {PORTAL + "/m/dashboard/?to=apps", BsmoInternalConstant.URL_LOGIN}) {
			route(screen, url);
			assertEquals(url, web.getLastLoadedUrl());
			// Dashboard pages and the login URL get the header bsmodashboard=1.
			assertEquals("1", web.getLastAdditionalHttpHeaders().get("bsmodashboard"));
		}

		route(screen, PORTAL + "/m/contact_app/input.htm");
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		assertEquals("YOUR_APP_ID", headers.get("bsmogameid"));
		// The game uid is form-encoded: "player 1" becomes "player+1".
		assertEquals("player+1", headers.get("bsmogameuid"));
		assertEquals("tok-1", headers.get("accesstoken"));

		route(screen, "bsmo-tallerex://?done=/m/contact_app/complete.htm");
		// A callback with done=<path> loads that path on the portal.
		assertEquals(PORTAL + "/m/contact_app/complete.htm", web.getLastLoadedUrl());
		assertEquals("1", web.getLastAdditionalHttpHeaders().get("bsmodashboard"));

		route(screen, PORTAL + "/m/apps/");
		assertEquals(PORTAL + "/m/apps/", web.getLastLoadedUrl());
		assertNull(web.getLastAdditionalHttpHeaders());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pagesThatEndTheLogin() {
		// Every path ends the login: invalid and /m/login/ redirect to the login URL, while logout
		// and withdrawal-complete load themselves.
		String[][] cases = {
				{"/m/dashboard/invalid.htm", BsmoInternalConstant.URL_LOGIN},
				{"/m/login/logout.htm", PORTAL + "/m/login/logout.htm"},
				{"/m/login/", BsmoInternalConstant.URL_LOGIN},
				{"/m/withdrawal/complete.htm", PORTAL + "/m/withdrawal/complete.htm"}};
		for (String[] c : cases) {
			// A fresh login for each case, since the previous case logged out.
			login("tok-1", "42");
			BsmoLoginActivity screen = open(PORTAL + "/m/");
			assertFalse(c[0], screen.mIsButtonDisable);
			route(screen, PORTAL + c[0]);
			assertFalse(c[0], Dranobex.getSharedInstance().isAuthorized());
			// After logout the screen marks its toolbar buttons disabled.
			assertTrue(c[0], screen.mIsButtonDisable);
			assertEquals(c[0], c[1], web(screen).getLastLoadedUrl());
		}
		// At least one case showed the expired-login alert.
		assertTrue(alerted("Your login has expired. Please log in again."));
	}

	@Test
	public void appAndCallbackSchemes() {
		BsmoLoginActivity screen = open(PORTAL + "/m/");
		route(screen, "app://yes");
		assertEquals(Intent.ACTION_VIEW, next(screen).getAction());
		assertTrue(screen.isFinishing());

		screen = open(PORTAL + "/m/");
		route(screen, "app://logined?access_token=tok-2");
		Intent intent = next(screen);
		assertEquals(BsmoOAuthCallbackActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("app://logined?access_token=tok-2", intent.getDataString());
		assertTrue(screen.isFinishing());

		screen = open(PORTAL + "/m/");
		route(screen, "app://no");
		assertTrue(screen.isFinishing());

		screen = open(PORTAL + "/m/");
		route(screen, "bsmo-tallerex://callback?error=denied");
		// A callback carrying an error returns to the game.
		assertEquals(ShinChanPluginActivity.class.getName(), next(screen).getComponent().getClassName());

		screen = open(PORTAL + "/m/");
		route(screen, "bsmo-tallerex://close");
		assertTrue(screen.isFinishing() && screen.mDashboardClosed);
	}

	@Test
	public void loginScreenFromDashboardCantClose() {
		BsmoLoginActivity host = open(PORTAL + "/m/");
		String[] actions = {BsmoDashboard.ACTION_LOGIN, BsmoDashboard.ACTION_MYPAGE};
		int[] visibility = {View.GONE, View.VISIBLE};
		// A screen opened by BsmoDashboard for login hides its close button, while one opened for
		// mypage shows it.
		for (int i = 0; i < actions.length; i++) {
			BsmoDashboard.go(host, actions[i]);
			Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
			Activity screen = Robolectric.buildActivity(BsmoLoginActivity.class, intent).setup().get();
			assertEquals(actions[i], visibility[i], screen.findViewById(R.id.bsmo_btn_close).getVisibility());
		}
	}

	@Test
	public void toolbarAndBackKey() {
		BsmoLoginActivity screen = open(PORTAL + "/m/");
		ImageButton dashboard = screen.findViewById(R.id.btnTbDashboard);
		// Logged out: the dashboard button uses the disabled drawable, and clicking it or app
		// check leaves the page where it was.
		assertEquals(R.drawable.btn_dashboard_disable, shadowOf(dashboard.getDrawable()).getCreatedFromResId());
		dashboard.performClick();
		screen.findViewById(R.id.btnTbAppCheck).performClick();
		assertEquals(PORTAL + "/m/", web(screen).getLastLoadedUrl());

		login("tok-1", "42");
		Dranobex.getSharedInstance().setContactAppParam(new BsmoContactAppObject());
		screen = open(PORTAL + "/m/");
		ShadowWebView web = web(screen);
		ViewGroup toolbar = screen.findViewById(R.id.toolBar);
		assertEquals(R.drawable.btn_dashboard, shadowOf(((ImageButton) screen.findViewById(R.id.btnTbDashboard)).getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.btnTbAppCheck).performClick();
		// Logged in: app check loads the apps_check dashboard page.
		assertEquals(PORTAL + "/m/dashboard/?to=apps_check", web.getLastLoadedUrl());
		screen.findViewById(R.id.btnTbDashboard).performClick();
		// The dashboard button loads the local asset index page.
		assertEquals("file:///android_asset/bsmo_html/index.html", web.getLastLoadedUrl());
		// Toolbar children by position: 4 opens the contact page, 1 reloads, 0 goes back.
		toolbar.getChildAt(4).performClick();
		assertEquals(PORTAL + "/m/contact_app/input.htm", web.getLastLoadedUrl());
		toolbar.getChildAt(1).performClick();
		assertEquals(1, web.getReloadInvocations());
		web.setCanGoBack(true);
		toolbar.getChildAt(0).performClick();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With history, the toolbar back button and the back key each call goBack, giving 2, and
		// the screen stays open.
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		web.setCanGoBack(false);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no history, the back key finishes the screen.
		assertTrue(screen.isFinishing());

		screen = open(PORTAL + "/m/");
		screen.findViewById(R.id.bsmo_btn_close).performClick();
		assertTrue(screen.isFinishing() && screen.mDashboardClosed);
	}

	@Test
	public void chatScreenAndStatusbar() {
		Activity chat = Robolectric.buildActivity(BsmoChatWebActivity.class).setup().get();
		// The chat screen opens the chat service's mypage with the dashboard header.
		assertEquals("https://www.chat-service.example/m/dashboard/?to=mypage", web(chat).getLastLoadedUrl());
		assertEquals("1", web(chat).getLastAdditionalHttpHeaders().get("bsmodashboard"));
		BsmoStatusbar bar = new BsmoStatusbar(chat);
		// The status bar's first child shows the title text "Runner Game".
		assertEquals("Runner Game", ((TextView) bar.getChildAt(0)).getText().toString());
	}
}
