package jp.co.calrabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.calrabex.bluetooth.MultipeerManager;
import jp.co.calrabex.gcm.GCMPlugin;
import com.syvivex.shinchanplugin.iab.IABPlugin;

/**
 * ゲーム用プラグインActivity。
 */
public class ShinChanPluginActivity extends UnityPlayerActivity {

    static final String TAG = "ShinChanPluginActivity";

    private static final String PLUGIN_CLASS                = "GameData";
    private static final String METHOD_SET_DRANOBEX_ID       = "SetDranobexId";
    private static final String METHOD_UPDATE_DRANOBEX_ID    = "UpdateDranobexId";
    private static final String METHOD_RESET_LOGIN          = "ResetLogin";
    // プッシュ通知を利用する場合に設定して下さい。
    static final String senderId = "YOUR_GCM_SENDER_ID";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IABPlugin.createInstance(this);
        GCMPlugin.createInstance(this, senderId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // GCMPlugin.getInstance returns null after this.
        IABPlugin.destroyInstance();
        GCMPlugin.destroyInstance();
    }

    /**
     * Activityやダイアログが閉じてここにくる。
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Bluetoothの見つけられる設定ダイアログの場合
        if (MultipeerManager.handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        // The IAB helper sees every result first. If it consumes one, no Dranobex handling runs.
        // The null checks cover a plugin that was never created or has already been destroyed.
        IABPlugin instance = IABPlugin.getInstance();
        if (instance != null) {
            if (IABPlugin.handleActivityResult(requestCode, resultCode, intent)) {
                // IABのアクティビティの場合
                return;
            }
        }
        // 200 and 500 are DranobexActivity's own result codes. Request codes 1 and 2 are the method
        // values. A 200 for request 3 sends nothing to Unity.
        if (resultCode == 200) {
            if (requestCode == 1 || requestCode == 2) {
                Bundle bundle = intent.getExtras();
                String id = bundle.getString("key.DranobexId");
                if( requestCode == 1) {
                    UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_SET_DRANOBEX_ID, id);
                } else {
                    UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_UPDATE_DRANOBEX_ID, id);
                }
            }
        } else if (resultCode == 500){
            // ResetLogin takes no data, so an empty string is passed.
            UnityPlayer.UnitySendMessage(PLUGIN_CLASS, METHOD_RESET_LOGIN, "");
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * 共通のBushimo起動メソッド。
     * @param activity アクティビティ
     * @param method 呼び出し要因
     */
    private static void StartDranobexActivity(final Activity activity, final int method) {
        Intent intent = new Intent();
        intent.putExtra("METHOD",method);
        // The class is named by string, so it must match DranobexActivity's package and name.
        intent.setClassName(activity,"jp.co.calrabex.DranobexActivity");
        // The method value doubles as the request code, so onActivityResult can tell which call
        // returned.
        activity.startActivityForResult(intent, method);
    }

    /**
     * DranobexID取得処理をコールする。
     * @param activity 呼び出し元のActivity
     */
    public static void CallRequestDranobexId(final Activity activity) {
        Log.d(TAG, "Start CallRequestDranobexId");
        StartDranobexActivity(activity, 1);
    }

    /**
     * Dranobex SDKLoginのコールチェック
     * @param activity Activity
     */
    public static void CallDranobexSDKLogin(final Activity activity) {
        Log.d(TAG, "Start CallDranobexSDKLogin");
        StartDranobexActivity(activity, 2);
    }

    /**
     * Bushimoダッシュボード表示処理をコールする。
     * @param activity 呼び出し元のActivity
     */
    public static void CallDranobexDashboard(final Activity activity) {
        Log.d(TAG, "Start CallDranobexDashboard");
        StartDranobexActivity(activity, 3);
    }
}
