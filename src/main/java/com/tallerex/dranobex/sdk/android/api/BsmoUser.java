/*
 * Extends BsmoPerson with profile requests for the current user. Each method passes a fixed path
 * that uses @me in place of a user id, plus an optional fields list, to the inherited
 * getPersonInfo. Results reach the listener as the same string map that getSelf, getBasic and
 * getAdditional deliver.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

/**
 * 自分の持つユーザ情報を持つクラス
 */
public class BsmoUser extends BsmoPerson {
    /**
     * The attribute map goes straight to BsmoPerson, so the inherited getters read from it.
     */
    public BsmoUser(HashMap<String, String> params) {
        super(params);
    }

    /**
     * 自分の基本プロフィール、その他追加フィールド情報を取得する。
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMySelf(BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // Uses @me instead of a user id, so no id is needed; otherwise the same as getSelf with
        // null fields.
        getPersonInfo("rest/wapi/person/@me/@self/", null, callbackListenerItem);
    }
    /**
     * 自分の基本プロフィール、その他追加フィールド情報を取得する。
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMySelf(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo("rest/wapi/person/@me/@self/", fields, callbackListenerItem);
    }
    /**
     * 自分の基本プロフィールを取得する。
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMyBasic(BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // Same request as getMySelf except for the @basic scope segment.
        getPersonInfo("rest/wapi/person/@me/@basic/", null, callbackListenerItem);
    }
    /**
     * 自分の基本プロフィールを取得する。
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMyBasic(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo("rest/wapi/person/@me/@basic/", fields, callbackListenerItem);
    }
    /**
     * 自分の追加フィールド情報を取得する。
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMyAdditional(BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // Same request as getMySelf except for the @additional scope segment.
        getPersonInfo("rest/wapi/person/@me/@additional/", null, callbackListenerItem);
    }
    /**
     * 自分の追加フィールド情報を取得する。
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getMyAdditional(String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo("rest/wapi/person/@me/@additional/", fields, callbackListenerItem);
    }
}
