// Stand-in for the GCM client's GCMRegistrar and the push server behind it: register makes and stores a registration id and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Random;

/**
 * The registration id and the "registered on server" state live in the private preferences
 * {@code gcm_stand_in}. The push server's answers reach the app's service
 * {@code <package>.GCMIntentService} as intents, which {@link GCMBaseIntentService} dispatches:
 * action {@code com.google.android.c2dm.intent.REGISTRATION} with extra {@code registration_id}
 * (to onRegistered), {@code unregistered} (to onUnregistered) or {@code error} (to onError); action
 * {@code com.google.android.c2dm.intent.RECEIVE} with the message's extras (to onMessage).
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String TAG = "GCMRegistrar(stand-in)";
	private static final String PREFERENCES = "gcm_stand_in";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_ON_SERVER = "registered_on_server";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "registered_on_server_until";
	private static final String PROPERTY_ON_SERVER_LIFESPAN = "registered_on_server_lifespan";
	/** One week, the default time a server registration counts as fresh. */
	private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
	private static final Random RANDOM = new Random();

	private GCMRegistrar() {
	}

	/** The stand-in device supports GCM. */
	public static void checkDevice(Context context) {
	}

	/** Nothing in the manifest is checked here. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Acts as the push server: a new id is stored, then handed to the app's GCMIntentService. */
	public static void register(Context context, String senderId) {
		StringBuilder sb = new StringBuilder("APA91b");
		for (int i = 0; i < 134; i++) {
			sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
		}
		String regId = sb.toString();
		prefs(context).edit()
				.putString(PROPERTY_REG_ID, regId)
				.putBoolean(PROPERTY_ON_SERVER, false)
				.apply();
		Log.i(TAG, "registered sender " + senderId + ": " + regId);
		startAppService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** The stored id is dropped and the app's GCMIntentService gets it in onUnregistered. */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit()
				.remove(PROPERTY_REG_ID)
				.putBoolean(PROPERTY_ON_SERVER, false)
				.apply();
		Log.i(TAG, "unregistered: " + regId);
		startAppService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
	}

	/** True while the server registration flag is set and its lifespan has not run out. */
	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences p = prefs(context);
		return p.getBoolean(PROPERTY_ON_SERVER, false)
				&& System.currentTimeMillis() <= p.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
	}

	public static long getRegisterOnServerLifespan(Context context) {
		return prefs(context).getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).apply();
	}

	/** Nothing is held per context, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void startAppService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
