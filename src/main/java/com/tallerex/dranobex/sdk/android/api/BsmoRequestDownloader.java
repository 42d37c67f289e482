/*
 * Starts HTTP requests and file downloads by setting up a new BsmoRequestDownloaderImpl for each
 * call and passing it the target. Each startRequestResponse* method sets the one listener field
 * for its result type, plus the response key where one is given; startRequestImpl then turns a
 * relative path into a full address and calls postAndDownloadWithUrl. A separate queue path keeps
 * item maps in restList with total and completed counters. startDownload takes the head item,
 * startDownloadWithUrl copies this object's save path, flags and reflective callback onto a new
 * impl, and onFinishDownload drops the head and starts the next. downloaders holds live impls and
 * is pruned each time one is added.
 */
package com.tallerex.dranobex.sdk.android.api;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoRequestDownloaderImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * ダウンロードをするメインクラス
 * 複数のダウンロアーのインスタンスを管理する。
 */
public class BsmoRequestDownloader {
    /**
     * Only startDownloadWithUrl adds to this list; impls created by the startRequestResponse*
     * methods are not stored here.
     */
    public ArrayList<BsmoRequestDownloaderImpl> downloaders = new ArrayList<BsmoRequestDownloaderImpl>();

    //デリゲートメソッドセット
    public Object notifyTarget;
    /**
     * Copied, together with notifyTarget, onto each impl that startDownloadWithUrl starts.
     */
    public Method notifyAction;
    /**
     * Copied only when non-null, so a null here leaves the impl's callbackErrorAction as
     * constructed.
     */
    public Method notifyErrorAction;

    //ダウンロードリスト(contents,contentsSize,url,saveFile)
    ArrayList<HashMap<String,Object>> restList = new ArrayList<HashMap<String,Object>>();
    /**
     * Set to restList.size() when a batch starts or an item is added, and shown as the total in
     * the progress text.
     */
    int countFile;              //ファイル総数
    /**
     * Counts finished items; the progress text shows this value plus one as the current item
     * number.
     */
    int countFileComplete;      //完了数
    /**
     * Holds a path only until the next startDownloadWithUrl, which copies it to curSaveFile and
     * then clears it.
     */
    public String saveFile;             //ファイルを保存する場合のパス
    /**
     * Keeps the most recently started file path so downloadingInformation can read its size on
     * disk.
     */
    protected String curSaveFile;       //画面表示用再取得保存ファイル情報
    boolean isNotify;                   //通知するかどうか
    /**
     * Read only by startDownloadWithUrl, which copies it onto each new impl.
     */
    boolean continueDownload;                   //ダウンロードを継続するかどうか

    public BsmoRequestDownloader (){
        BsmoLogUtil.d("DranobexSDK", "MultiFileDownloader.constract");
    }

    /**
     * ダウンロード状況の表示用文字列を返す
     */
    private String downloadingInformation(){
        String info = "";
        //サイズ
        if ( curSaveFile != null ) {
            File fileDownload = new File(curSaveFile);
            long fileSize = fileDownload.length();
            // File.length gives 0 for a file that does not exist yet; 3145728 bytes prints as
            // 3.000Mbytes.
            info += String.format("%.03fMbytes", (double)fileSize / (1024*1024));
            // With countFileComplete 1 and countFile 3, this appends " downloading...(2/3)".
            info += String.format(" downloading...(%d/%d)", (countFileComplete+1), countFile);
        } else {
            info += String.format("downloading...(%d/%d)", (countFileComplete+1), countFile);
        }
        return info;
    }

    /**
     * restList must already hold items, because startDownload reads index 0 and an empty list
     * throws IndexOutOfBoundsException.
     */
    private void startProcess(){
        //Downloadを始める
        countFile = restList.size();
        countFileComplete = 0;
        startDownload();
    }

    /*
        ダウンロードモデルごとのダウンロード処理
     */
    private void startDownload(){
        HashMap<String, Object> item = restList.get(0);
        Object param = item.get("contents");
        // contentsSize must be a Long or absent; any other type fails this cast with
        // ClassCastException.
        Long paramSize = (Long) item.get("contentsSize");
        String url = (String)item.get("url");
        saveFile = (String)item.get("saveFile");
        // Queued downloads always notify, unlike the request methods, where startRequestImpl turns
        // isNotify off.
        isNotify = true;

        //ダウンロードの開始
        startDownloadWithUrl(url, param, paramSize);
        return;
    }

    /*
        ダウンロードアイテムを追加する
     */
    private void addItem(HashMap<String, Object> item){
        restList.add(item);
        // Keeps the total in step when items are added while a batch is running.
        countFile = restList.size();
    }

    private void startDownloadWithUrl(String url, Object param, Long paramSize){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        // Pruning before each add stops finished impls from piling up; an impl counts as finished
        // when its isUsing returns false.
        removeUnUsedDownloader();
        downloaders.add(downloader);
        downloader.saveFile = this.saveFile;
        downloader.isNotify = this.isNotify;
        downloader.continueDownload = this.continueDownload;

        downloader.callbackTarget = this.notifyTarget;
        downloader.callbackAction = this.notifyAction;
        if ( this.notifyErrorAction != null ) {
            downloader.callbackErrorAction = this.notifyErrorAction;
        }
        //カレントファイルを設定する
        curSaveFile = this.saveFile;
        //他の変数は時間差で利用するので、ここでクリアしておく。
        this.saveFile = null;
        //Download開始
        downloader.startDownloadWithUrl(url, param);
    }

    /**
     * 現在使用中のDownloadImplがあるかどうかを判定する
     */
    private boolean isUsing(){
        // Prunes first so that only impls still reporting isUsing true are counted.
        removeUnUsedDownloader();
        if ( downloaders.size() > 0 )
            return true;
        return false;
    }
    private void removeUnUsedDownloader(){
        //現在の残ダウンローダから有効なもの以外は削除する
        ArrayList<BsmoRequestDownloaderImpl> removeList = new ArrayList<BsmoRequestDownloaderImpl>();
        for ( BsmoRequestDownloaderImpl downloader : downloaders ) {
            if ( !downloader.isUsing() ) {
                //開放の場合
                removeList.add(downloader);
            }
        }
        // Removal happens in a second pass, outside the loop over downloaders, to avoid
        // ConcurrentModificationException.
        for ( BsmoRequestDownloaderImpl downloader : removeList ) {
            downloaders.remove(downloader);
        }
    }

    /**
     * ダウンロード終了時に次のダウンロードを開始する
     * @param notificationName 通知名
     * @param obj              付加情報
     */
    private void onFinishDownload(String notificationName, Object obj) {
        // The guard stops a finish event on an empty queue from throwing; the counter still
        // increases.
        if ( restList.size() > 0 )
            restList.remove(0);
        //次のダウンロードの開始
        countFileComplete++;
        // After the last item the queue is empty and no further download starts.
        if ( restList.size() > 0 ){
            startDownload();
        }
        return;
    }

    /**
     * responsekey names the response member that the impl extracts as the result, such as "entry"
     * from BsmoPerson.
     */
    public void startRequestResponseItem(String server, HashMap<String, String> param, String responsekey,
                                   BsmoOnRequestResultListener<HashMap<String,String>> callbackListenerItem){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerItem = callbackListenerItem;
        downloader.responsekey = responsekey;
        startRequestImpl(downloader, server, param, callbackListenerItem);
    }
    public void startRequestResponseList(String server, HashMap<String, String> param, String responsekey,
                                   BsmoOnRequestResultListener<BsmoResponseListObject> callbackListenerList){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerList = callbackListenerList;
        downloader.responsekey = responsekey;
        startRequestImpl(downloader, server, param, callbackListenerList);
    }
    public void startRequestResponseBoolean(String server, HashMap<String, String> param, String responsekey,
                                      BsmoOnRequestResultListener<Boolean> callbackListenerBoolean){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerBoolean = callbackListenerBoolean;
        downloader.responsekey = responsekey;
        startRequestImpl(downloader, server, param, callbackListenerBoolean);
    }
    /**
     * No response key is set on this impl, unlike the keyed variants.
     */
    public void startRequestResponseBodyJson(String server, HashMap<String, String> param,
                                       BsmoOnRequestResultListener<JSONObject> callbackListenerJson){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerJson = callbackListenerJson;
        startRequestImpl(downloader, server, param, callbackListenerJson);
    }
    public void startRequestResponseMapAndEntrylist(String server, HashMap<String, String> param, String responsekey,
                                              BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> callbackListenerMapAndEntrylist){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerMapAndEntrylist = callbackListenerMapAndEntrylist;
        downloader.responsekey = responsekey;
        startRequestImpl(downloader, server, param, callbackListenerMapAndEntrylist);
    }
    public void startRequestResponseBodyJsonNoNotification(String server, HashMap<String, String> param,
                                                     BsmoOnRequestResultListener<JSONObject> callbackListenerJson){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerJson = callbackListenerJson;
        // Differs from startRequestResponseBodyJson only in clearing isNotificationFlg on the
        // impl.
        downloader.isNotificationFlg = false;
        startRequestImpl(downloader, server, param, callbackListenerJson);
    }
    public void startRequestResponseFile(String server, HashMap<String, String> param, String saveFile,
                                   BsmoOnRequestResultListener<String> callbackListenerFile){
        BsmoRequestDownloaderImpl downloader = new BsmoRequestDownloaderImpl();
        downloader.callbackListenerFile = callbackListenerFile;
        // Also kept on this object, but the request path reads only the copy set on the impl.
        this.saveFile = saveFile;
        downloader.saveFile = saveFile;
        startRequestImpl(downloader, server, param, callbackListenerFile);
    }

    private void startRequestImpl(BsmoRequestDownloaderImpl downloader, String server, HashMap<String, String> param, BsmoOnRequestResultListener listener){
        //## ダウンロードの開始 ##
        downloader.isNotify = false;
        String url = server;
        if ( server.indexOf("http://") != 0 && server.indexOf("https://") != 0 ){
            //ドメインを設定した状態で呼び出す。
            url = "https://service.example/" + server;
        }
        // The unmodified server string is passed next to the full url, so the impl also receives
        // the relative path.
        downloader.postAndDownloadWithUrl(
                url,
                server,
                param);
    }




}
