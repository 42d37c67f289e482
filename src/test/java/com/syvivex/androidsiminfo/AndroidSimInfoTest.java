/*
 * Checks that the current AndroidSimInfo and the older jp.co.calrabex class report the same seven
 * device values. The test first builds the launcher activity, then uses Robolectric shadows
 * reached through it to set telephony IDs, a Wi-Fi MAC, the secure Android ID, the locale and the
 * time zone. Both GetInstance calls take that activity, and both getter sets are compared against
 * one expected array.
 */
package com.syvivex.androidsiminfo;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** Device info of both generations from the device's telephony, Wi-Fi and settings. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSimInfoTest {
	/**
	 * Captured when the test instance is created, so restoreDefaults can undo the Japanese locale
	 * and Tokyo zone set during the test.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone timeZone = TimeZone.getDefault();

	/**
	 * Locale and TimeZone defaults are JVM-wide, so leaving them changed would affect later tests
	 * in the same run.
	 */
	@After
	public void restoreDefaults() {
		Locale.setDefault(locale);
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void bothGenerationsReturnTheDevicesValues() {
		Activity launcher = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
		// Granted before any values are read, since the SIM serial, device ID and subscriber ID
		// are governed by READ_PHONE_STATE.
		shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(launcher.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		TelephonyManager telephony = (TelephonyManager) launcher.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimSerialNumber("8981100000000000001");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSubscriberId("440101234567890");
		// The MAC address is supplied through a WifiInfo installed as the Wi-Fi manager's
		// connection info.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) launcher.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		// Set after the services are prepared, so that the getters read "Asia/Tokyo" and "ja_JP"
		// as expected.
		Locale.setDefault(Locale.JAPAN);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));

		// The order matches both getter arrays below: Android ID, MAC, ICCID, IMEI, IMSI, time
		// zone, locale.
		String[] expected = {"9774d56d682e549c", "02:11:22:33:44:55", "8981100000000000001",
				"356938035643809", "440101234567890", "Asia/Tokyo", "ja_JP"};
		AndroidSimInfo info = AndroidSimInfo.GetInstance(launcher);
		assertArrayEquals(expected, new String[] {info.GetAndroidId(), info.GetMacAddress(), info.GetICCID(),
				info.GetIMEI(), info.GetIMSI(), info.GetTimeZone(), info.GetLocale()});
		// Fully qualified because the unqualified AndroidSimInfo resolves to the class in this
		// test's own package.
		jp.co.calrabex.androidsiminfo.AndroidSimInfo old = jp.co.calrabex.androidsiminfo.AndroidSimInfo.GetInstance(launcher);
		assertArrayEquals(expected, new String[] {old.GetAndroidId(), old.GetMacAddress(), old.GetICCID(),
				old.GetIMEI(), old.GetIMSI(), old.GetTimeZone(), old.GetLocale()});
	}
}
