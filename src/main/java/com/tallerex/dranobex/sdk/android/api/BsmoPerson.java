/*
 * Wraps a string map of user attributes and issues profile and friend-list requests to the
 * service. The getters read fixed keys from the map passed to the constructor, and getThumbnailUrl
 * builds an avatar address from the stored user id. getSelf, getBasic and getAdditional each put
 * the user id and a scope segment into a REST path and pass it to getPersonInfo. getPersonInfo
 * builds the query parameters and starts an item request on a new BsmoRequestDownloader;
 * getFriendList does the same for list results. Results arrive only through the supplied listener,
 * never as return values.
 */
package com.tallerex.dranobex.sdk.android.api;

import java.util.HashMap;

/**
 * ユーザ情報を持つクラス
 */
public class BsmoPerson {
    /** ユーザID参照用Key */
    public static final String KEY_ID = "id";
    /** ユーザ名(ニックネーム)参照用Key */
    public static final String KEY_NICKNAME = "nickname";
    /** サムネイルURL参照用Key */
    public static final String KEY_THUMBNAIL_URL = "thumbnailUrl";

    /**
     * Stores the caller's map itself, so later changes to that map show up in the getters; it must
     * not be null for the getters to work.
     */
    protected HashMap<String, String> mAttrs;

    /**
     * コンストラクタ
     */
    public BsmoPerson(HashMap<String, String> params) {
        this.mAttrs = params;
    }

    /**
     * ユーザIDを取得する
     */
    public String getUserId() {
        // Returns null when the map has no id entry.
        return mAttrs.get(KEY_ID);
    }

    /**
     * ユーザ名を取得する
     */
    public String getNickname() {
        return mAttrs.get(KEY_NICKNAME);
    }

    /**
     * ユーザ画像URLを取得する
     */
    public String getThumbnailUrl() {
        return getThumbnailUrl(null);
    }

    /**
     * ユーザ画像URLを取得する
     * @param size サムネイルのサイズ(現在は使用されない)
     */
    public String getThumbnailUrl(String size) {
        StringBuffer buf = new StringBuffer();
        // Only the user id segment varies; a null id is appended as the text "null" by
        // StringBuffer.append.
        buf.append("http://").append("media.example").append("/image/get_avatar/").append(getUserId()).append("/");
        return buf.toString();
    }

    /**
     * Friend一覧を取得する
     * @param method               取得先メソッド
     * @param fields               取得フィールド名(nullまたは長さ0の場合は指定なし)
     * @param startIndex           取得開始Index
     * @param count                件数(1未満の場合は20、1000を超える場合は1000)
     * @param sortBy               ソートするフィールド名(nullまたは長さ0の場合指定なし)
     * @param sortOrder            昇順/降順(nullまたは長さ0の場合指定なし)
     * @param callbackListenerItem 結果取得のためのコールバックListener
     */
    protected void getFriendList(String method, String fields, int startIndex, int count,
                                 String sortBy, String sortOrder,
                                 BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerItem){
        // Each call uses a new downloader, so concurrent requests do not share downloader state.
        BsmoRequestDownloader downloader = new BsmoRequestDownloader();

        HashMap<String, String> setParams = new HashMap<String, String>();
        //フィールド
        if ( fields != null && fields.length() > 0 ) {
            setParams.put("fields", fields);
        }
        //開始位置
        setParams.put("startIndex", String.valueOf(startIndex));
        //取得件数
        if ( count > 1000 )
            count = 1000;
        // Applied after the upper cap: 5000 becomes 1000, 0 or -3 becomes 20, and values from 1 to
        // 1000 are sent unchanged.
        if ( count < 1 )
            count = 20;
        setParams.put("count", String.valueOf(count));
        //フォーマット・ソート
        setParams.put("format", "json");
        // Optional parameters are left out rather than sent empty; startIndex, count and format
        // are always sent.
        if ( sortBy != null && sortBy.length() > 0 ) {
            setParams.put("sortBy", sortBy);
        }
        if ( sortOrder != null && sortOrder.length() > 0 ) {
            setParams.put("sortOrder", sortOrder);
        }
        // "entry" is passed as the response key, and the list result reaches callbackListenerItem
        // as a BsmoResponseListObject.
        downloader.startRequestResponseList(method, setParams, "entry", callbackListenerItem);
    }

    /**
     * 指定したユーザの基本プロフィール、その他追加フィールド情報を取得する。
     * @param  userId              利用者ID
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getSelf(String userId, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // With null fields, getPersonInfo adds no fields parameter; the userId is put into the
        // path as given.
        getPersonInfo(String.format("rest/wapi/person/%s/@self/", userId), null, callbackListenerItem);
    }
    /**
     * 指定したユーザの基本プロフィール、その他追加フィールド情報を取得する。
     * @param  userId              利用者ID
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getSelf(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo(String.format("rest/wapi/person/%s/@self/", userId), fields, callbackListenerItem);
    }
    /**
     * 指定したユーザの基本プロフィールを取得する。
     * @param  userId              利用者ID
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getBasic(String userId, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // Differs from getSelf only in the @basic scope segment of the path.
        getPersonInfo(String.format("rest/wapi/person/%s/@basic/", userId), null, callbackListenerItem);
    }
    /**
     * 指定したユーザの基本プロフィールを取得する。
     * @param  userId              利用者ID
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getBasic(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo(String.format("rest/wapi/person/%s/@basic/", userId), fields, callbackListenerItem);
    }
    /**
     * 指定したユーザの追加フィールド情報を取得する。
     * @param  userId              利用者ID
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getAdditional(String userId, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        // Differs from getSelf only in the @additional scope segment of the path.
        getPersonInfo(String.format("rest/wapi/person/%s/@additional/", userId), null, callbackListenerItem);
    }
    /**
     * 指定したユーザの追加フィールド情報を取得する。
     * @param  userId              利用者ID
     * @param  fields              取得フィールド
     * @param  callbackListenerItem 結果取得のためのコールバックListener
     */
    public void getAdditional(String userId, String fields, BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        getPersonInfo(String.format("rest/wapi/person/%s/@additional/", userId), fields, callbackListenerItem);
    }

    /**
     * Shared by the profile getters here and in BsmoUser; startRequestImpl puts the service base
     * address in front of these relative paths.
     */
    protected void getPersonInfo(String method, String fields,
                                 BsmoOnRequestResultListener<HashMap<String, String>> callbackListenerItem) {
        BsmoRequestDownloader downloader = new BsmoRequestDownloader();

        HashMap<String, String> setParams = new HashMap<String, String>();
        //フィールド
        if ( fields != null && fields.length() > 0 ) {
            setParams.put("fields", fields);
        }
        //タイプ
        setParams.put("format", "json");

        // Item requests deliver one string map, taken from the entry member of the response, to
        // the listener.
        downloader.startRequestResponseItem(method, setParams, "entry", callbackListenerItem);
    }
}
