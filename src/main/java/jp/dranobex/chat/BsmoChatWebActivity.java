/*
 * Opens the dashboard's my-page by setting the inherited mUrl before BsmoLoginActivity's onCreate
 * runs, and puts that address back in onResume if mUrl has become null.
 */
package jp.dranobex.chat;

import android.os.Bundle;

import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;

/**
 * マイページを表示するWeb画面
 */
public class BsmoChatWebActivity extends BsmoLoginActivity {
    /* ===== オーバーライドメソッド ===== */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 初期化
        mUrl = "https://www.chat-service.example/m/dashboard/?to=mypage";

        // 基本処理実行
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // 基本処理
        super.onResume();

        // 表示URL指定がない場合はマイページ指定
        if(mUrl == null) {
            // The parent's onResume runs first, and a non-null URL set elsewhere is kept.
            mUrl = "https://www.chat-service.example/m/dashboard/?to=mypage";
        }
    }

}
