/*
 * Reads device, SIM and locale identifiers for one Activity. The constructor caches the content
 * resolver and the telephony and Wi-Fi services, and each getter queries one of them, or the JVM
 * defaults, returning the string as reported.
 */
package com.syvivex.androidsiminfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public class AndroidSimInfo {
	/**
	 * Each call builds a new instance, so nothing is shared between callers.
	 */
	public static AndroidSimInfo GetInstance(Activity activity) {
		return new AndroidSimInfo(activity);
	}

	AndroidSimInfo(Activity activity) {
		contentResolver = activity.getContentResolver();
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The Wi-Fi service is looked up through the application context rather than the activity
		// itself.
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	public String GetAndroidId() {
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}
	
	public String GetMacAddress() {
		return wifiManager.getConnectionInfo().getMacAddress();
	}
	
	public String GetICCID() {
		return telephonyManager.getSimSerialNumber();
	}
	
	public String GetIMEI() {
		return telephonyManager.getDeviceId();
	}
	
	public String GetIMSI() {
		return telephonyManager.getSubscriberId();
	}
	
	/**
	 * Time zone and locale come from the process defaults at call time, not from the cached
	 * services.
	 */
	public String GetTimeZone() {
		return TimeZone.getDefault().getID();
	}
	
	public String GetLocale() {
		return Locale.getDefault().toString();
	}
	
	private ContentResolver contentResolver;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
}
