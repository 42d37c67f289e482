package com.tallerex.dranobex.sdk.android.api;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 単一項目(map)とリスト(entry)を併せ持つ応答
 */
public class BsmoResponseMapAndEntrylistObject {
    /** responsekeyの下のオブジェクト */
    public HashMap<String, String> map;
    /** 応答の"entry"配列の各要素 */
    public ArrayList<HashMap<String, String>> entry;
}
