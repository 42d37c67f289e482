package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;

/**
 * お問い合わせAppsに渡すアプリ側の情報
 * nullの項目はヘッダに付けない。
 */
public class BsmoContactAppObject {
    /** ゲーム内のユーザID */
    public String gameUid;
    /** ゲームのバージョン */
    public String gameVersion;
    /** ゲーム内のニックネーム */
    public String nickname;
    /** 問い合わせ種別(カンマ区切りで送られる) */
    public ArrayList<String> questionType;
}
