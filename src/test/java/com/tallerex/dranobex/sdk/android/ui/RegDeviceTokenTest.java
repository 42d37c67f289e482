/*
 * Checks that once the SDK is running against the Robolectric application, regDeviceToken on a
 * BsmoBaseNativeActivity subclass writes one log line, starts no service and registers no
 * receiver. It also checks that the activity's message receiver still logs an intent that has no
 * message. The SDK's static application context is saved when the test object is built and put
 * back after the test, because the test overwrites it.
 */
package com.tallerex.dranobex.sdk.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** In an SDK app (this one) regDeviceToken only logs and registers nothing. */
@RunWith(RobolectricTestRunner.class)
public class RegDeviceTokenTest {
	/**
	 * An empty subclass gives Robolectric a concrete activity to build, so the test can call
	 * regDeviceToken and read the receiver fields.
	 */
	public static class GameActivity extends BsmoBaseNativeActivity {
	}

	/**
	 * This is read when JUnit creates the test object, so it holds the context from before the
	 * test replaced it.
	 */
	private final Context sdkContext = BsmoHelpers.applicationContext;

	@After
	public void restoreSdkContext() {
		BsmoHelpers.applicationContext = sdkContext;
	}

	@Test
	public void sdkAppOnlyLogs() {
		Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		// This drains every service the launcher started. The later assertNull then sees only
		// services started by regDeviceToken.
		while (shadowOf(app).getNextStartedService() != null) {
			// the launcher's own push registration
		}
		// The SDK is up, as in an SDK app.
		BsmoHelpers.applicationContext = app;
		Dranobex.getSharedInstance();
		// Clearing the log here makes entry 0 under the DranobexSDK tag the line written by
		// regDeviceToken.
		ShadowLog.clear();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).get();
		game.regDeviceToken();
		assertEquals("This is not PFApp. regDeviceToken canceled.", ShadowLog.getLogsForTag("DranobexSDK").get(0).msg);
		assertEquals(1, ShadowLog.getLogsForTag("DranobexSDK").size());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(game.mIsRegistReceiver);
		// The intent carries no extra, so the receiver logs a null message as the second entry.
		game.mHandleMessageReceiver.onReceive(game, new Intent("jp.dranobex.chat.DISPLAY_MESSAGE"));
		assertEquals("onReceive message=null", ShadowLog.getLogsForTag("DranobexSDK").get(1).msg);
	}
}
