package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * リスト形式の応答
 */
public class BsmoResponseListObject {
    /** 総件数(応答のtotalResults、無い場合はentryの件数) */
    public int totalResults;
    /** 応答の配列の各要素 */
    public ArrayList<HashMap<String, String>> entry;
}
