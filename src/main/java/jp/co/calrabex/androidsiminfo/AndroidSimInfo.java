package jp.co.calrabex.androidsiminfo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public class AndroidSimInfo {

    private ContentResolver contentResolver;
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;

    /**
     * GetInstance
     *
     * @param activity
     */
    public static AndroidSimInfo GetInstance(final Activity activity) {
        // Builds a new instance on every call; nothing is shared between callers.
        return new AndroidSimInfo(activity);
    }

    /**
     * Constructor
     *
     * @param activity
     */
    AndroidSimInfo(final Activity activity) {
        contentResolver = activity.getContentResolver();
        // Services are looked up once here, and every getter reuses these handles for the life of
        // this object.
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * get android ID
     */
    public String GetAndroidId() {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * get wifi's Mac Address
     */
    public String GetMacAddress() {
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * get the Unique ID (ICCID) of this SIM card
     *
     * @return SIM card serial number.
     */
    public String GetICCID() {
        // Telephony getters need the phone-state permission and can return null, for example with
        // no SIM present.
        return telephonyManager.getSimSerialNumber();
    }

    /**
     * get IMEI
     */
    public String GetIMEI() {
        return telephonyManager.getDeviceId();
    }

    /**
     * get IMSI
     */
    public String GetIMSI() {
        return telephonyManager.getSubscriberId();
    }

    /**
     * get locale
     */
    public String GetLocale() {
        // Joins language and country with an underscore, for example "ja_JP".
        return Locale.getDefault().toString();
    }

    /**
     * get time zone string such as "Asia/Tokyo"
     */
    public String GetTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
