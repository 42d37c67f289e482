// Stand-in for the Metaps offer wall SDK's Factory: records and logs initialize and launchOfferWall calls; no offer wall is shown and nothing remote is contacted.
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * The MetapsPack plug-ins call the two initialize forms (the second argument is always null
 * there) and launchOfferWall. Each call is logged and kept in {@link #lastCall} for tests.
 */
public final class Factory {

	private static final String TAG = "Metaps(stand-in)";

	/** The last call, one line, e.g. {@code launchOfferWall userId=u1 scenario=}; null before any. */
	public static volatile String lastCall = null;

	private Factory() {
	}

	public static void initialize(Activity activity, Object receiver, String applicationId, int mode) {
		record("initialize applicationId=" + applicationId + " mode=" + mode);
	}

	public static void initialize(Activity activity, Object receiver, String clientId, String applicationId,
			String applicationKey, int mode) {
		record("initialize clientId=" + clientId + " applicationId=" + applicationId
				+ " applicationKey=" + applicationKey + " mode=" + mode);
	}

	public static void launchOfferWall(Activity activity, String userId, String scenario) {
		record("launchOfferWall userId=" + userId + " scenario=" + scenario);
	}

	private static void record(String call) {
		lastCall = call;
		Log.i(TAG, call + " (offer wall not available here)");
	}
}
