/*
 * Keeps a single GCM registration helper tied to the game activity. createInstance tears down any
 * previous instance, checks device and manifest support, and registers with the sender ID when no
 * registration ID is stored. destroyInstance releases the registrar and drops the activity
 * reference. getRegistrationId relies on that reference, which destroyInstance clears.
 */
package jp.co.calrabex.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMPlugin {
    /** TAG */
    public static final String  TAG         = "GCMBaseIntentService";

    /** インスタンス */
    private static GCMPlugin instance;

    /** ゲームActivity */
    private Activity activity;

    /** senderId */
    private final String senderId;

    /**
     * インスタンス取得
     */
    static public GCMPlugin getInstance() {
        return instance;
    }

    /**
     * インスタンス作成
     * @param _activity ゲームActivity
     */
    static public void createInstance(final Activity _activity, final String senderId) {
        // Destroying first keeps one live instance and runs the old instance's registrar cleanup.
        destroyInstance();
        instance = new GCMPlugin(_activity, senderId);
        instance.onCreate();
    }

    /**
     * インスタンス削除
     */
    static public void destroyInstance() {
        if (instance != null) {
            instance.onDestroy();
            instance = null;
        }
    }

    /**
     * constructor
     * @param _activity ゲームActivity
     */
    private GCMPlugin(final Activity _activity, final String senderId) {
        activity = _activity;
        this.senderId = senderId;
    }

    /**
     * onCreate
     */
    private void onCreate() {
        Context context = activity.getApplicationContext();

        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
        } catch (Exception e) {
            // A failed check is logged and registration is skipped, so the instance exists but
            // stays unregistered.
            Log.e("Unity", "unsupport gcm", e);
            return;
        }

        final String regId = GCMRegistrar.getRegistrationId(context);

        if (regId.equals("")) {
            GCMRegistrar.register(context, senderId);
        }
    }

    /**
     * onDestroy
     */
    private void onDestroy() {
        // The null check makes repeated cleanup a no-op.
        if (activity != null) {
            GCMRegistrar.onDestroy(activity.getApplicationContext());
            activity = null;
        }
    }

    public String getRegistrationId() {
        return GCMRegistrar.getRegistrationId(activity.getApplicationContext());
    }
}
