/*
 * Builds the launcher activity, runs GCMIntentService on a receive intent carrying a "message"
 * extra, then finds the notification posted under id R.string.app_name and checks its title, its
 * text, its small icon and the activity its tap intent opens.
 */
package com.tallerex.CrayonShinchan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A pushed message becomes a notification whose tap opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void receivedMessageShowsNotification() {
		// The launcher is built first so the test has a context to fetch the NotificationManager
		// from once the service has run.
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Run today!");
		// handleIntent runs the service's intent handling on the test thread, so the notification
		// is already posted when the next lines read it.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

		NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
		// The lookup only succeeds if the service posts with the app_name resource id as its
		// notification id.
		Notification notification = shadowOf(manager).getNotification(R.string.app_name);
		assertEquals("クレヨンしんちゃん 嵐を呼ぶ 炎のカスカベランナー!!",
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Run today!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ShinChanPluginActivity.class.getName(), tap.getComponent().getClassName());
	}
}
