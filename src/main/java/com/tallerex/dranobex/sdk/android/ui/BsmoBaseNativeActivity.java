/*
 * Hooks SDK setup into a native activity's lifecycle: onCreate and onRestart initialize the shared
 * SDK instance and open any pending dashboard screen. onCreate also forwards a notification
 * requested by the launching intent and, when no install key exists, obtains one. SDK state rides
 * along in the activity's saved-state bundle. Push registration is opt-in through regDeviceToken,
 * which may register a broadcast receiver; the mIsRegistReceiver flag it sets is what onDestroy
 * checks before unregistering, so the two must stay paired.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.tallerex.dranobex.sdk.android.api.BsmoIssueInstall;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base NativeActivity that ties the SDK into the activity lifecycle. Subclasses override the
 * dranobex* hooks below.
 */
public abstract class BsmoBaseNativeActivity extends NativeActivity {
    /**
     * Set only where regDeviceToken registers the receiver and cleared in onDestroy, so this class
     * unregisters only after a matching register.
     */
    protected boolean mIsRegistReceiver = false;

    /**
     * Receives the display-message broadcast whose filter is set up in regDeviceToken.
     */
    protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is only logged; an intent without one logs null.
            final String message = intent.getStringExtra("message");
            BsmoLogUtil.d("DranobexSDK", "onReceive message=" + message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The native-activity flag and the current activity are set before the SDK is initialized;
        // callIssueInstall's error path later reads the current activity back to load its message
        // and show the alert.
        BsmoHelpers.isUseNativeActivity = true;
        BsmoHelpers.setCurrentActivity(this);
        Dranobex.getSharedInstance().initialize(this, savedInstanceState);
        // A missing extra yields 0, which skips dispatch; 1 posts completeAuth, 2 posts
        // versionError and any other value is ignored.
        int callbackRequestId = getIntent().getIntExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", 0);
        if (callbackRequestId != 0) {
            switch (callbackRequestId) {
                case 1:
                    BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
                    break;
                case 2:
                    BsmoNotificationCenter.getSharedInstance().postNotification("versionError");
                    break;
                default:
                    break;
            }
        }
        super.onCreate(savedInstanceState);

        checkOpenDashBoard();
        // The install key is requested only while the SDK reports none.
        if (Dranobex.getSharedInstance().getInstallKey() == null) callIssueInstall();
    }

    /**
     * Requests an install key; on failure it shows an alert whose button calls this method again,
     * so it keeps retrying, with no limit, for as long as errors occur and the user taps through
     * them.
     */
    private void callIssueInstall(){
        BsmoIssueInstall api = new BsmoIssueInstall();
        api.issueInstall(new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onError(int errorCode, int statusCode) {
                String errorMsg = BsmoHelpers.getCurrentActivity().getString(Dranobex.getSharedInstance().getResourceId(0, "string", "bsmo_error_communication"), "");
                BsmoHelpers.alert(null, errorMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callIssueInstall();
                    }
                });
            }

            @Override
            public void onResponse(int statusCode, HashMap<String, String> response) {
                // A response lacking installKey is silently dropped, leaving no key stored.
                if(response != null && response.containsKey("installKey")){
                    String installKey = response.get("installKey");
                    SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_INSTALL_KEY", installKey);
                    // commit writes synchronously, so the key is on disk before this callback
                    // returns.
                    editor.commit();
                }
            }
        });
    }

    /**
     * Opens at most one dashboard screen per call, with app top taking precedence over login; each
     * flag is cleared before navigation so it fires only once.
     */
    private void checkOpenDashBoard() {
        // directly open dashboard
        if (Dranobex.getSharedInstance().needDashboardAppTop) {
            Dranobex.getSharedInstance().needDashboardAppTop = false;
            BsmoDashboard.go(this, BsmoDashboard.ACTION_APP_TOP);
        } else if (Dranobex.getSharedInstance().needDashboardLogin) {
            Dranobex.getSharedInstance().needDashboardLogin = false;
            BsmoDashboard.go(this, BsmoDashboard.ACTION_LOGIN);
        }
    }

    @Override
    public void onRestart() {
        BsmoLogUtil.d("DranobexSDK", "onRestart");
        // Re-initializes with no saved state, because onRestart receives no bundle.
        Dranobex.getSharedInstance().initialize(this, null);
        super.onRestart();
        checkOpenDashBoard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // SDK state is written into the same bundle as the activity's own state and read back in
        // onRestoreInstanceState.
        Dranobex.getSharedInstance().save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Dranobex.getSharedInstance().restore(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Header-left closes the activity; the other three header and footer handlers are empty for
     * subclasses to override.
     */
    public void onClickBsmoHeaderLeft(View v) {
        this.finish();
    };
    public void onClickBsmoHeaderRight(View v) {};
    public void onClickBsmoFooterLeft(View v) {};
    public void onClickBsmoFooterRight(View v) {};

    public void regDeviceToken() {
        // Push registration is skipped entirely when isSDK reports true.
        if (Dranobex.getSharedInstance().isSDK()) {
            BsmoLogUtil.d("DranobexSDK", "This is not PFApp. regDeviceToken canceled.");
        } else {
            SharedPreferences prefs = BsmoHelpers.getSharedPreferencesPrivate();
            // The push preference flag decides between extending the lifespan and running the full
            // registration path.
            boolean registered = prefs.getBoolean("push", false);
            if (registered) {
                long lifespan = GCMRegistrar.getRegisterOnServerLifespan(this);
                // 7*24*60*60*1000 is 604,800,000 ms; a lifespan of that or less is raised to 9125
                // days, 788,400,000,000 ms, which needs the long literal 9125L to avoid int
                // overflow.
                if (lifespan <= 7*24*60*60*1000) {  // 7日
                    GCMRegistrar.setRegisterOnServerLifespan(this,9125L*24*60*60*1000);  // 約25年
                }
                BsmoLogUtil.d("DranobexSDK", "regDeviceToken already lifespan=" + lifespan);
            } else {
                final BsmoBaseNativeActivity activity = this;
                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(this);
                // Make sure the manifest was properly set.
                GCMRegistrar.checkManifest(this);
                // The flag is set right after registering so that onDestroy can undo the
                // registration.
                registerReceiver(mHandleMessageReceiver, new IntentFilter("jp.dranobex.chat.DISPLAY_MESSAGE"));
                mIsRegistReceiver = true;
                final String regId = GCMRegistrar.getRegistrationId(this);
                // An empty registration id means the device has no GCM registration yet, so one is
                // started; otherwise only the server side is checked.
                if (regId.equals("")) {
                    BsmoLogUtil.d("DranobexSDK", "GCMRegistrar.register");
                    GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
                } else {
                    BsmoLogUtil.d("DranobexSDK", "GCMRegistrar.register already");
                    // Device is already registered on GCM, check server.
                    if (!GCMRegistrar.isRegisteredOnServer(this)) {
                        // Register the device token on the server again.
                        BsmoRequestDownloader request = new BsmoRequestDownloader();
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The token is sent with device type 2.
                        params.put("device_type_id", "2");
                        params.put("device_token", regId);
                        request.startRequestResponseBodyJson("https://api.service.example/rest/wapi_device/reg_device_token/",params,new BsmoOnRequestResultListener<JSONObject>() {
                            @Override
                            public void onError(int errorCode, int statusCode) {
                                BsmoLogUtil.d("DranobexSDK", "register failed");
                                // A failed server upload also unregisters the device from GCM.
                                GCMRegistrar.unregister(activity);
                            }
                            @Override
                            public void onResponse(int statusCode, JSONObject response) {
                                BsmoLogUtil.d("DranobexSDK", "register done");
                            }
                        });
                    }
                }

            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unregister receiver.
        if (mIsRegistReceiver) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // hence the flag check; GCMRegistrar.onDestroy is tied to the same flag.
            unregisterReceiver(mHandleMessageReceiver);
            mIsRegistReceiver = false;
            GCMRegistrar.onDestroy(getApplicationContext());
        }
        super.onDestroy();
    }

    // override this
    public void dranobexCurrentUserChanged() {
        // Each of these three hooks only logs by default.
        BsmoLogUtil.d("DranobexSDK", "dranobexCurrentUserChanged()");
    }
    // override this
    public void dranobexVersionUpRequest() {
        BsmoLogUtil.d("DranobexSDK", "dranobexVersionUpRequest()");
    }
    // override this
    public void dranobexDidAuthorized() {
        BsmoLogUtil.d("DranobexSDK", "dranobexDidAuthorized()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9999 is handled, by finishing this activity; other results are
        // ignored.
        if(requestCode == 9999){
            this.finish();
        }
    }
}
