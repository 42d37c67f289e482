/*
 * Receives push messages from Google Cloud Messaging and turns each one into a system
 * notification. Registration and unregistration callbacks do nothing, and errors are only logged
 * under the "Unity" tag. Each incoming message's "message" extra is handed to dispMessage, which
 * builds a notification that opens ShinChanPluginActivity when tapped. The notification flashes a
 * blue light, and it is posted under an id taken from a resource lookup.
 */
package com.tallerex.CrayonShinchan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.syvivex.shinchanplugin.ShinChanPluginActivity;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("Unity", "GCMIntentService onError: " + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// A missing "message" extra gives null, and that null is still logged and passed on to the
		// notification text.
		String msg = intent.getStringExtra("message");
		Log.d("Unity", "GCMIntentService onMessage = " + msg);
        dispMessage(context, msg);
	}
	
	/**
	 * Looks up a resource of the given type by name in this app's package and yields 0 when no such
	 * resource exists.
	 */
	public static int getId(Context context, String key, String type) {
		return context.getResources().getIdentifier(key, type, context.getPackageName());
	}
	
	private void dispMessage(Context context, String msg) {
		Intent resultIntent = new Intent(context, ShinChanPluginActivity.class);
		// Using the launcher category and main action makes a tap bring the app forward the way
		// its home icon would.
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

		String title = "クレヨンしんちゃん 嵐を呼ぶ 炎のカスカベランナー!!";
		Notification.Builder builder = new Notification.Builder(context);
		// If no drawable named app_icon exists, getId returns 0 and that value is used as the
		// icon.
		int appIcon = getId(context, "app_icon", "drawable");
		builder
			.setContentIntent(pendingIntent)
			.setSmallIcon(appIcon)
			.setTicker(msg)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(msg);
		
		Notification notification = builder.getNotification();
		// All defaults except lights are kept, so the custom blue light set below is not
		// overridden by the default light.
		notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;
		// The light blinks on for one second and off for one second.
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		NotificationManager notificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		// The resource id of app_name does not change, so each new message replaces the previous
		// notification instead of adding another.
		int noticeId = getId(context, "app_name", "string");
		notificationManager.notify(noticeId, notification);
	}
}
