/*
 * Gives callers a singleton-style GCM interface whose members keep no state: getInstance yields
 * null, and the lifecycle methods have no effect.
 */
package com.syvivex.shinchanplugin.gcm;

import android.app.Activity;

public class GCMPlugin {
	private GCMPlugin( Activity activity, String senderId ) {
	}

	private void onCreate() {
	}

	private void onDestroy() {
	}

	public static GCMPlugin getInstance() {
		return null;
	}

	public String getRegistrationId() {
		return "";
	}

	public static void createInstance( Activity activity, String senderId ) {
	}

	public static void destroyInstance() {
	}
}
