/*
 * Runs one Dranobex SDK step for the game and returns the outcome as an activity result. The
 * caller puts a METHOD extra in the intent, and onCreate dispatches on it. When a login or
 * dashboard screen closes, onActivityResult dispatches again, using the method field as the state
 * shared between the two. Result code 200 carries the user ID under key.DranobexId, which is empty
 * when nobody is logged in; 500 signals that login must be redone.
 */
package jp.co.calrabex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;

public class DranobexActivity extends BsmoBaseActivity {

    static final String TAG = "DranobexActivity";

    /** 呼び出し要因 (1: ID取得, 2: ログイン, 3: ダッシュボード) */
    private int method = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ダイアログ表示の為にCurrentActivityを保持。
        BsmoHelpers.setCurrentActivity(this);

        // どのタイミングでActivityが呼び出されたか保存
        method = getIntent().getIntExtra("METHOD", 0);

        // Any other value, including the default 0 when the extra is missing, starts nothing here.
        if( method == 1) {
            getDranobexId();
        } else if( method == 2) {
            getDranobexIdAndAuthorization();
        } else if( method == 3) {
            openDashBoard();
        }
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
    }

    /**
     * Activityやダイアログが閉じてここにくる。
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Method 2 reaches here after authorization(this) closes, and once logged in it replies
        // with the ID. With method 3, the dashboard is reopened after a login, and openDashBoard
        // then sets method to 0, so the next close falls through to finish().
        if(method == 2 && Dranobex.getSharedInstance().isAuthorized()){
            getDranobexId();
        }else if(method == 3 && Dranobex.getSharedInstance().isAuthorized()){
            openDashBoard();
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
            finish();
        }
    }

    /*
     * ダッシュボードを表示する
     */
    public void openDashBoard(){

        /*
         * ログイン済みなら、ダッシュボードを閉じた時点で終わり
         */
        if( Dranobex.getSharedInstance().isAuthorized() ){
            // Clearing method makes onActivityResult take the finishing branch when this dashboard
            // closes.
            method = 0;
        }
        BsmoDashboard.go(this);
    }

    /*
     * DranobexIDを取得して、その値をputExtraして渡す
     */
    public void getDranobexId() {
        String dranobexId = "";
        Intent answerIntent = new Intent();
        Bundle bundle = new Bundle();

        Dranobex dranobex = Dranobex.getSharedInstance();
        // Without authorization the reply still uses code 200, with an empty ID.
        if(dranobex.isAuthorized()){
            dranobexId = dranobex.getCurrentUser().getUserId();
        }
        bundle.putString("key.DranobexId", dranobexId);
        answerIntent.putExtras(bundle);
        setResult(200,answerIntent);
        finish();
    }

    /*
     * DranobexIDを取得して、その値をputExtraして渡す
     * 未認証の場合は認証を行う
     */
    public void getDranobexIdAndAuthorization() {
        Intent answerIntent = new Intent();
        Bundle bundle = new Bundle();

        Dranobex dranobex = Dranobex.getSharedInstance();
        if(Dranobex.getSharedInstance().isAuthorized()){
            String dranobexId = dranobex.getCurrentUser().getUserId();

            bundle.putString("key.DranobexId", dranobexId);
            answerIntent.putExtras(bundle);
            setResult(200,answerIntent);
            finish();
        }else{
            // The reply comes later from onActivityResult once login succeeds; otherwise that path
            // finishes with no result set.
            dranobex.authorization(this);
        }
    }


    /*
     * ユーザー変更やバージョンアップ要求でログインをやり直す場合
     */
    private void resetLogin() {
        Intent answerIntent = new Intent();
        Bundle bundle = new Bundle();
        answerIntent.putExtras(bundle);
        setResult(500,answerIntent);
        finish();
    }

    /**
     * SDK callbacks for a user change or a version-up request both end this activity with code
     * 500.
     */
    @Override
    public void dranobexCurrentUserChanged() {
        resetLogin();
    }

    @Override
    public void dranobexPFVersionUpRequest() {
        resetLogin();
    }
}
