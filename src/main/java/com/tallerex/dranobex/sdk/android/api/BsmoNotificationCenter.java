/*
 * Keeps a process-wide registry that maps string keys to lists of observers and sends
 * notifications to them. addObserver adds a Receiver to the key's list, creating the list on first
 * use; the Receiver pairs an owner object with either a Runnable or a Handler. postNotification
 * walks that list in registration order: it runs each Runnable on the calling thread and queues a
 * Message to each Handler. The delayed and UI-thread variants make the same postNotification call
 * later through BsmoHelpers.uiHandler. removeObserver drops entries by owner identity, across
 * every key or for one key.
 */
package com.tallerex.dranobex.sdk.android.api;

import android.os.Handler;
import android.os.Message;

import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * 通知をするためのイベントセンター
 */
public class BsmoNotificationCenter {

    /**
     * Created once at class load, so every caller of getSharedInstance works on the same
     * receiverMap.
     */
    static BsmoNotificationCenter mInstance = new BsmoNotificationCenter();
    /**
     * シングルトンインスタンスを取得する
     *
     * @return BsmoNotificationCenterの共通インスタンス
     */
    public static BsmoNotificationCenter getSharedInstance() {
        return mInstance;
    }

    /**
     * 通知先(target)と実行するアクションの組
     */
    private static class Receiver {
        /**
         * Compared with == in removeObserver, so the same object instance used to register must be
         * passed to remove; equals() is not consulted.
         */
        public Object target;
        /**
         * Typed as Object, but the two addObserver overloads only ever store a Runnable or a
         * Handler here; exec does nothing for any other type.
         */
        public Object action;
    }
    /**
     * Holds each key's observers in registration order. A key gets its list on the first
     * addObserver, and removeObserver empties lists but leaves the keys in the map.
     */
    HashMap<String, ArrayList<Receiver>> receiverMap = new HashMap<String, ArrayList<Receiver>>();


    /**
     * 指定したキーの通知を発信する
     */
    public void postNotification(String key) {
        // Same as passing null as the extra object, so Handler observers get a Message whose obj
        // is null.
        postNotification(key, null);
    }

    /**
     * 指定したキーの通知を発信する
     * @param key        通知のキー
     * @param notiObject 通知時に一緒に送信する付加情報
     */
    public void postNotification(String key, Object notiObject) {
        // A key that was never registered gives null, and the post does nothing; a key whose list
        // was emptied loops zero times.
        ArrayList<Receiver> list = receiverMap.get(key);
        if ( list != null ) {
            BsmoLogUtil.d("DranobexSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
            for ( final Receiver receiver : list ) {
                BsmoLogUtil.d("DranobexSDK", String.format("key=%s", key));
                // Actions run one after another on the calling thread, so a slow Runnable delays
                // every observer registered after it.
                exec(receiver, notiObject);
            }
        }
    }

    /**
     * Runnable actions never see notiObject; only Handler actions receive it, as Message.obj.
     */
    private void exec(Receiver receiver, Object notiObject){
        if (receiver.action instanceof Runnable){
            Runnable run = (Runnable)receiver.action;
            run.run();
        }
        else if (receiver.action instanceof Handler){
            Handler handler = (Handler)receiver.action;
            Message msg = new Message();
            msg.obj = notiObject;
            // what is 1 for every key, so a Handler registered under several keys cannot tell them
            // apart by what alone.
            msg.what= 1;
            // sendMessage only enqueues the message; the Handler processes it later on its own
            // Looper thread, after postNotification has returned.
            handler.sendMessage(msg);
        }
    }

    /**
     * 指定した通知キーを遅延実行する
     * @param key    通知のキー
     * @param notiObject    通知時に一緒に送信する付加情報
     * @param milliSec    遅れる時間(ミリ秒)
     */
    public void postNotificationDelay(final String key, final Object notiObject, int milliSec){
        // The key is looked up when the delayed Runnable fires, so observers added or removed
        // before then change who is notified.
        BsmoHelpers.uiHandler.postDelayed(new Runnable() {

            public void run() {
                postNotification(key, notiObject);
            }
        }, milliSec);
    }

    /**
     * 指定した通知キーをUIスレッドで発行する
     * @param key  通知のキー
     * @param notiObject  通知時に一緒に送信する付加情報
     */
    public void postNotificationOnUIThread(final String key, final Object notiObject) {
        // The post is queued even when the caller is already on the UI thread, so observers run
        // after the current message finishes, not inline.
        BsmoHelpers.uiHandler.post(new Runnable() {

            public void run() {
                postNotification(key, notiObject);
            }
        });
    }

    /**
     * 通知を受け取るアクションを登録する
     * @param target Self
     * @param key    受け取るKEY
     * @param act    通知を受け取った時に実行される処理(Runnable)
     */
    public void addObserver(Object target, String key, Runnable act) {
        // Registering the same target, key and action twice adds two entries, and the action then
        // runs twice per post.
        Receiver receiver = new Receiver();
        receiver.target = target;
        receiver.action = act;
        ArrayList<Receiver> list = receiverMap.get(key);
        if ( list == null ) {
            list = new ArrayList<Receiver>();
            receiverMap.put(key, list);
        }
        list.add(receiver);
        BsmoLogUtil.d("DranobexSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
    }
    /**
     * 通知を受け取るアクションを登録する
     * @param target Self
     * @param key    受け取るキー
     * @param act    通知を受け取った時に実行される処理(Handler)
     */
    public void addObserver(Object target, String key, Handler act) {
        // Same registration path as the Runnable overload; only the stored action type differs,
        // which selects the Handler branch in exec.
        Receiver receiver = new Receiver();
        receiver.target = target;
        receiver.action = act;
        ArrayList<Receiver> list = receiverMap.get(key);
        if ( list == null ) {
            list = new ArrayList<Receiver>();
            receiverMap.put(key, list);
        }
        list.add(receiver);
        BsmoLogUtil.d("DranobexSDK", String.format("key=%s,receiverCount=%d", key, list.size()));
    }
    /**
     * targetに登録された、受け取りアクション全てを削除する
     * @param target Self
     */
    public void removeObserver(Object target) {
        // Scans every key's list; the keys themselves stay in the map even when their lists become
        // empty.
        Collection<ArrayList<Receiver>> col = receiverMap.values();

        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // inside its for-each loop throws ConcurrentModificationException.
        ArrayList<Receiver> removeList = new ArrayList<Receiver>();
        for ( ArrayList<Receiver> list : col ) {
            for ( Receiver rcv : list ) {
                if ( rcv.target == target ) {
                    removeList.add(rcv);
                }
            }
            for ( Receiver rcv : removeList ) {
                list.remove(rcv);
            }
            // Cleared for each key so that receivers found under one key are not removed again
            // from the next key's list.
            removeList.clear();
        }
    }
    /**
     * targetに登録された、keyのアクションを削除する
     * @param target Self
     * @param key    キー
     */
    public void removeObserver(Object target, String key) {
        // Only this key's list is touched; the same target's registrations under other keys
        // remain.
        ArrayList<Receiver> list = receiverMap.get(key);
        if ( list != null ) {
            ArrayList<Receiver> removeList = new ArrayList<Receiver>();
            for ( Receiver rcv : list ) {
                if ( rcv.target == target ) {
                    removeList.add(rcv);
                }
            }
            for ( Receiver rcv : removeList ) {
                list.remove(rcv);
            }
        }
    }
}
