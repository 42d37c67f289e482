// Stand-in for Unity's player bridge: holds the current activity and records UnitySendMessage calls instead of delivering them to a Unity scene.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plug-ins read {@link #currentActivity} and answer Unity through {@link #UnitySendMessage}.
 * There is no Unity scene here, so each message is printed as one line to System.out and kept in
 * {@link #messages} for the example and the tests to read.
 */
public class UnityPlayer {

	/** Set by {@link UnityPlayerActivity#onCreate}. */
	public static Activity currentActivity;

	/**
	 * Every message sent so far, oldest first, each as {gameObject, method, message}. Safe to read
	 * and clear from any thread.
	 */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

	public static void UnitySendMessage(String obj, String method, String msg) {
		messages.add(new String[] { obj, method, msg });
		System.out.println("UnitySendMessage " + obj + "." + method + ": " + msg);
	}
}
