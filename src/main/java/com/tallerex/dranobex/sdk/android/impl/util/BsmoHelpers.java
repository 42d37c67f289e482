/*
 * Static helpers used across the SDK: dialogs and toasts posted to the main thread, JSON and map
 * conversion, network and device queries, date arithmetic, file and image I/O, reflective method
 * calls, and sorting URLs into SDK-owned and foreign pages. Most helpers that need a Context get
 * it from getSharedContext. That method prefers the activity registered through setCurrentActivity
 * and falls back to applicationContext, so one of the two must be set first. Dialogs, toasts and
 * delayed calls are queued on uiHandler. The spinner from showProgressDialog stays in the static
 * progressDialog field until dismissProgressDialog clears it.
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BsmoHelpers {
	/**
	 * Read only by toast(int). When true, that method shows an untitled OK alert instead of a
	 * toast.
	 */
	public static boolean isUseNativeActivity = false;
	/**
	 * Written by the runnable that showProgressDialog posts, and read and cleared by the one
	 * dismissProgressDialog posts. Both run on uiHandler in posting order, so a dismiss posted
	 * after a show finds that dialog. Only the most recent dialog is held.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * every posted runnable runs on that thread.
	 */
	public static Handler uiHandler = new Handler();
	/**
	 * Fallback for getSharedContext when no current activity is registered.
	 */
	public static Context applicationContext;
	
	/**
	 * Lazily filled by getScaledDensity; 0.0f means it has not been read yet.
	 */
	private static float scaledDensity;
	
	// 現在のActivity。
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	private static BsmoBaseActivity currentActivity;
	/**
	 * The cast means any Activity that is not a BsmoBaseActivity throws ClassCastException here.
	 * Null passes and clears the field.
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = (BsmoBaseActivity)activity;
	}
	
	// 認証用 
	private static BsmoBaseActivity authorizationActivity;
	public static Activity getAuthorizationActivity() {
		return authorizationActivity;
	}
	/**
	 * Same cast rule as setCurrentActivity: only BsmoBaseActivity instances or null are accepted.
	 */
	public static void setAuthorizationActivity(Activity activity) {
		authorizationActivity = (BsmoBaseActivity)activity;
	}
	
	public static Context getSharedContext() {
		// Returns an application-level Context in both branches, or null when neither an activity
		// nor applicationContext has been set.
		return getCurrentActivity() == null ? applicationContext : getCurrentActivity().getApplicationContext();
	}
	
	/**
	 * Safe to call from any thread because building is posted. The activity is looked up when the
	 * runnable runs, not when alert is called, so the dialog attaches to whichever activity is
	 * current at that moment.
	 */
	public static void alert(final String title, final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BsmoHelpers.getCurrentActivity());
				builder.setTitle( title );
				builder.setMessage( message );
				builder.setPositiveButton("OK", null);
				builder.create().show(); 
			}
		});
	}
	/**
	 * Same as the two-argument alert, except that listener receives the OK click.
	 */
	public static void alert(final String title, final String message, final DialogInterface.OnClickListener listener) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder( BsmoHelpers.getCurrentActivity() );
				builder.setTitle( title );
				builder.setMessage( message );
				builder.setPositiveButton("OK", listener);
				builder.create().show(); 
			}
		});
	}
	/**
	 * Yes calls mAction on mTarget with mParam as its single argument, and No calls mCancelAction
	 * only when it is non-null. Both methods must therefore take exactly one parameter that mParam
	 * fits. getMethod with a one-element class array is the matching lookup.
	 */
	public static void confirm(final String title, final String message, final Object mTarget, final Method mAction, final Method mCancelAction, final Object mParam) {
		final ConfirmListener listener = new ConfirmListener();
		listener.mTarget = mTarget;
		listener.mAction = mAction;
		listener.mCancelAction = mCancelAction;
		listener.mParam = mParam;
		
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder( BsmoHelpers.getCurrentActivity() );
				builder.setTitle( title );
				builder.setMessage( message );
				builder.setPositiveButton("Yes", listener);
				builder.setNegativeButton("No", listener);
				builder.create().show();
			}
		});
	}
	/**
	 * On Yes, exec runs on a newly started background thread, not the UI thread, so it must not
	 * touch views directly. No just closes the dialog.
	 */
	public static void confirm(final String title, final String message, final Runnable exec) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder( BsmoHelpers.getCurrentActivity() );
				builder.setTitle( title );
				builder.setMessage( message );
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(exec).start();
					}
				} );
				builder.setNegativeButton("No", null);
				builder.create().show();
			}
		});
	}
	
	public static void showProgressDialog(final String message, final boolean cancelable) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// This local shadows the static field, which is assigned only after show()
				// succeeds.
				ProgressDialog progressDialog = new ProgressDialog(BsmoHelpers.getCurrentActivity());
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
				BsmoHelpers.progressDialog = progressDialog;
			}
		}); 
	}
	public static void dismissProgressDialog() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The null check makes a dismiss with nothing showing, or a second dismiss, do
				// nothing.
				if( progressDialog != null ) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}); 
	}
	
	/**
	 * Every element must be a JSONObject, otherwise getJSONObject throws JSONException. Each
	 * object is flattened to a string map by json2Item, in array order.
	 */
	public static ArrayList<HashMap<String, String>> jsonArray2list(JSONArray jsonArray) throws JSONException {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		int cnt = jsonArray.length();
		BsmoLogUtil.d("DranobexSDK", String.format("cnt=%d", cnt) );
		for( int i = 0; i < cnt; i++ ) {
			list.add( json2Item( jsonArray.getJSONObject(i) ) );
		}
		return list;
	}
	
	public static HashMap<String, String> json2Item(JSONObject jsonItem) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> itr = jsonItem.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			// getString coerces non-string values, so numbers and booleans come back in their
			// string form.
			map.put(key, jsonItem.getString(key));
		}
		return map;
	}
	
	/**
	 * Builds an object keyed by decimal index strings rather than a JSONArray. For example, two
	 * maps give {"0":{...},"1":{...}}. A JSONException on any entry abandons the whole result and
	 * returns null.
	 */
	public static JSONObject list2json(ArrayList<HashMap<String, String>> list) {
		JSONObject jsonObject = new JSONObject();
        // Starts at -1 and is incremented before use, so the first element gets key "0".
        int i = -1;
        for( HashMap<String,String> info : list ) {
    		try {
    			i++;
				JSONObject jsonItem = new JSONObject();
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    jsonItem.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put( String.format("%d", i), jsonItem );
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
        }
        return jsonObject;
	}
	
	/**
	 * Flat counterpart of list2json for one map. It returns null if any put throws JSONException.
	 */
	public static JSONObject myListItem2json(HashMap<String,String> info) {
		JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : info.entrySet()) {
        	try {
    			json.put(entry.getKey(), entry.getValue());
    		} catch (JSONException e) {
    			e.printStackTrace();
    			return null;
    		}
        }
		return json;
	}
		
	public enum NetworkStatus {
		NO_CONNECTION,
		CARRIER,
		WIFI
	};
	
	/**
	 * With no active network, or one that is not connected, the result is NO_CONNECTION. A Wi-Fi
	 * network gives WIFI, and every other connected type falls into CARRIER.
	 */
	public static NetworkStatus getConnectionStatus() {
		ConnectivityManager manager = (ConnectivityManager)getSharedContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected() ) {
			return NetworkStatus.NO_CONNECTION;
		} else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return NetworkStatus.WIFI;
			} else {
				return NetworkStatus.CARRIER;
			}
        }
		
	}
	
	/**
	 * The boolean result of setWifiEnabled is discarded, so callers cannot tell whether the change
	 * was accepted.
	 */
	public static void setWifiEnabled(boolean isActive) {
		WifiManager wifiManager = (WifiManager)getSharedContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(isActive);
	}
	
	/**
	 * time is in seconds. For example, 1.5 becomes 1500 ms, and fractions of a millisecond are
	 * truncated by the long cast. method is called with no arguments on the uiHandler thread.
	 */
	public static void invokeDelay( Object target, Method method, double time ) {
		InvokeDelayRun run = new InvokeDelayRun( target, method );
		uiHandler.postDelayed(run, (long)(1000 * time));
	}
	
	/**
	 * Returns true only when the reflective call completes. An exception thrown by the target
	 * arrives wrapped in InvocationTargetException, is printed, and gives false.
	 */
	public static boolean invoke(Object target, Method method, Object param ) {
		try {
			method.invoke(target, param);
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * openFileOutput in MODE_PRIVATE writes into the app's own files directory and replaces any
	 * existing file with that name. The name must be a plain file name without separators. Returns
	 * true once all bytes are written.
	 */
	public static boolean saveFilePrivate(String name, byte[] data) {
		try (FileOutputStream fileOut = getSharedContext().openFileOutput(name, Context.MODE_PRIVATE)) {
			fileOut.write(data);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static Date dateWithDateHeader(String dateString) {
		// Locale.US makes the day and month abbreviations parse as English regardless of the
		// device language.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Drops the last four characters, such as a trailing " GMT", and parses the rest as
			// GMT, the zone of every HTTP date. A string shorter than four characters throws
			// StringIndexOutOfBoundsException, which is not caught here. Text that does not parse
			// yields the current time.
			String datePart = dateString.substring(0, dateString.length() - 4);
			Date date = sdf.parse(datePart);
			BsmoLogUtil.d("DranobexSDK", String.format("%s,,,%s", dateString, date) );
			return date;
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return new Date();
	}
	
	/**
	 * Keeps the calendar day of date in the default time zone, replaces the hour, minute and
	 * second, and leaves milliseconds as they were. Calendar is lenient, so hour 25 rolls into 01
	 * of the next day.
	 */
	public static Date dateSetWithDate(Date date, int hour, int minute, int second) {
		Calendar current = Calendar.getInstance();
		current.setTime(date);
		current.set( Calendar.HOUR_OF_DAY, hour );
		current.set( Calendar.MINUTE, minute );
		current.set( Calendar.SECOND, second );
		return current.getTime();
	}
	
	public static boolean isInstalledExternalStorage() {
		// FLAG_EXTERNAL_STORAGE is set when the app itself is installed on external storage, not
		// when external storage is merely present.
		return (getSharedContext().getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}
	
	public static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	// 電話のデバイスIDやAndroidID、WifiのMACアドレス等をつかって、クライアントで、デバイスを特定している.
	public static String getDeviceId() {
		// The prefix of the returned string records which source supplied it: TEL_, AID_ or MAC_.
		// Each candidate is logged at debug level before it is tested, and null is returned when
		// all three fail.
		TelephonyManager telManager = (TelephonyManager)getSharedContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			String deviceId = telManager.getDeviceId();
			BsmoLogUtil.d("DranobexSDK", String.format("getDeviceId=%s", deviceId) );
			if (deviceId != null) {
				return "TEL_"+deviceId;
			}
		}
		
		String aid = Settings.Secure.getString(getSharedContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		BsmoLogUtil.d("DranobexSDK", String.format("aid=%s", aid) );
		// This fixed value is rejected case-insensitively, so a device reporting it falls through
		// to the MAC address.
		if (aid != null && !aid.equalsIgnoreCase("9774d56d682e549c")) {
			return "AID_"+ aid;
		}
		WifiManager wifiManager = (WifiManager)getSharedContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			BsmoLogUtil.d("DranobexSDK", String.format("getMacAddress=%s", macAddress) );
			if (macAddress != null) {
				return "MAC_"+ macAddress;
			}
		}
		return null;
	}
	
	/**
	 * One instance serves both buttons and tells them apart by which. A neutral button, if one
	 * were added, would be ignored.
	 */
	private static class ConfirmListener implements DialogInterface.OnClickListener {
		public Object mTarget;
		public Method mAction;
		public Method mCancelAction;
		public Object mParam;
		
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( which == DialogInterface.BUTTON_POSITIVE ) {
				// The boolean result of invoke is discarded, so a failed call is only printed.
				invoke( mTarget, mAction, mParam);
			} else if( which == DialogInterface.BUTTON_NEGATIVE ) {
				if( mCancelAction != null ) {
					invoke( mTarget, mCancelAction, mParam);
				}
			}			
		}
	}
	/**
	 * Runs a no-argument method when posted by invokeDelay. Reflection failures are printed, not
	 * rethrown, so they do not escape into the handler's loop.
	 */
	private static class InvokeDelayRun implements Runnable {
		Object target;
		Method method;
		
		public InvokeDelayRun( Object target, Method method ) {
			this.target = target;
			this.method = method;
		}
		@Override
		public void run() {
			try {
				this.method.invoke(target);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Form encoding: spaces become "+" and reserved characters become %XX, so "a b&c" becomes
	 * "a+b%26c". The empty-string fallback is reached only if UTF-8 were unsupported, which every
	 * Java platform must support.
	 */
	public static String urlEncode( String url ) {
    	try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * A separate file from the default preferences that savePreference writes. logout removes its
	 * key from this file.
	 */
	public static SharedPreferences getSharedPreferencesPrivate() {
		return getSharedContext().getSharedPreferences("bsmo_pref", Context.MODE_PRIVATE);
	}

	/**
	 * Writes to the default shared preferences, not to bsmo_pref. commit() is synchronous and its
	 * success flag is ignored.
	 */
	public static void savePreference(String key, int data) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getSharedContext() );
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	public static void savePreference(String key, String data) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getSharedContext() );
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, data);
		editor.commit();
	}
	
	public static String stringWithDate( Date date, String fmt ) {
		// Locale.JAPAN decides the wording of day and month names in patterns such as "EEE", and
		// the default time zone applies. An invalid pattern throws IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat( fmt, Locale.JAPAN);
		String out = sdf.format(date);
		BsmoLogUtil.d("DranobexSDK", String.format("stringWithDate %s->%s", date.toString(), out));
		return out;
	}
	
	/**
	 * Adding to DAY_OF_YEAR carries across month and year ends, and a negative value goes
	 * backward. The time of day is kept in the local zone.
	 */
	public static Date dateAddDays( Date date, int adddays ) {
		Calendar current = Calendar.getInstance();
		current.setTime(date);
		current.add( Calendar.DAY_OF_YEAR, adddays );
		return current.getTime();
	}
	
	/**
	 * month is zero-based as in Calendar, so 0 is January. MILLISECOND is not reset and keeps the
	 * current instant's value, so two calls with the same arguments can differ by up to 999 ms.
	 */
	public static Date dateWithYear(int year, int month, int date, int hourOfDay ,int minute, int second ) {
		Calendar current = Calendar.getInstance();
		current.set(year, month, date, hourOfDay, minute, second);
		return current.getTime();
	}
	
	
	// 暗号化用 key生成 
	public static SecretKey createCryptKeyNoSeed( String alg ) {
     	// Makes a random 128-bit key for alg. The SHA1PRNG instance is not seeded explicitly, so
     	// it seeds itself. The result is null when alg or SHA1PRNG is unavailable.
     	try {
     		KeyGenerator keyGen = KeyGenerator.getInstance(alg);
     		SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
     		keyGen.init(128,srand);
     		return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	// cipher
	public static Cipher createCipher( String algfull, SecretKey key, int opmode ) {
     	// algfull is a full transformation such as "AES/ECB/PKCS5Padding", and opmode is a Cipher
     	// mode constant such as Cipher.ENCRYPT_MODE. Any of the three caught failures yields null.
     	try {
     		Cipher cipher = Cipher.getInstance(algfull);
     		cipher.init( opmode, key);
     		return cipher;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean copyFile(String srcfile, String destfile ) {
		// The destination is created or truncated. The whole source is handed to transferTo in a
		// single call starting at offset 0.
		try (FileInputStream srFile = new FileInputStream(srcfile);
				FileOutputStream dstFile = new FileOutputStream(destfile)) {
		    FileChannel src = srFile.getChannel();
		    FileChannel dest = dstFile.getChannel();
			src.transferTo( 0, src.size(), dest );
			src.close();
			dest.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns versionName from the app's own package info, and "1.0.0" when the package lookup
	 * fails.
	 */
	public static String getAppVersion() {
		PackageManager pm = BsmoHelpers.getSharedContext().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo( BsmoHelpers.getSharedContext().getPackageName() , PackageManager.GET_ACTIVITIES );
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "1.0.0";
	}
	
	/**
	 * The result keeps the leading dot and comes from the last dot. "photo.JPG" gives ".JPG",
	 * "a.tar.gz" gives ".gz", and a name without a dot gives null.
	 */
	public static String getExtension(String fileName) {  
        String ext = null;  
        if (fileName == null) {  
            return null;  
        }  
        final int point = fileName.lastIndexOf(".");
        if (point >= 0) {  
            ext = fileName.substring(point);
        }  
        return ext;  
	}  
  
	/**
	 * Patterns must include the dot and are compared case-insensitively, so ".jpg" matches
	 * "IMG.JPG".
	 */
	public static boolean checkExt(String name, String[] extarray) {
		String ext = getExtension(name);
		// 拡張子がなければ一致しない
		if( ext == null ) {
			return false;
		}
		for( String extpat : extarray ) {
			if( extpat.compareToIgnoreCase(ext) == 0 ) {
				return true;
			}
		}
		return false;
	}
	public static Bitmap loadImageWithResize( int wid, int hei,  String filePath ) {
		// Two passes: the first decode sets only the bounds in options, and the second decodes
		// pixels with a sample size chosen from those bounds.
		System.gc();
		
		// 画像をロード
		BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inJustDecodeBounds=true;
		 BitmapFactory.decodeFile(filePath,options);
		
		 // Per-axis ratio of source to target. For example, 3000x2000 loaded for 800x600 gives
		 // 3.75 and about 3.33.
		 float magnify = (float)options.outWidth/wid;
	     float vMagnify = (float)options.outHeight/hei;
	     // RGB_565 uses two bytes per pixel instead of four and drops alpha.
	     options.inPreferredConfig = Bitmap.Config.RGB_565;
	     
		System.gc();
		
	     // The ceiling of the larger ratio, so 3.75 becomes 4. A source smaller than the target
	     // has ratios in (0,1] and gets 1, which takes the second branch at full size.
	     int scale = (int)Math.ceil( Math.max(magnify, vMagnify) );
	    // scale is below 1 only when the ratios are zero or negative, as when the bounds pass
	    // could not read the file and left outWidth at -1. That branch decodes without options, so
	    // RGB_565 is not applied there.
	    if (scale < 1){
	         options.inJustDecodeBounds = false;
	         options.inPurgeable = true;
	         return BitmapFactory.decodeFile(filePath);
	     }else{
	         options.inJustDecodeBounds = false;
	         options.inSampleSize = scale;
	         options.inPurgeable = true;
	         options.inScaled =true;
	         return BitmapFactory.decodeFile(filePath, options);
	     }
	}
	
	/**
	 * Center-crops to exactly width by height: scales so the image covers the box on both axes,
	 * then cuts out the middle.
	 */
	public static Bitmap resizeImage(int width, int height, String path) {
		// 画像を指定サイズに合わせる.
		System.gc();
		Bitmap bitmap = loadImageWithResize(width, height, path);
		if (bitmap == null) {
			return null;			
		}
		
		// 画像切り取りサイズの算出
	    float picWindowHeightRatio = (float)bitmap.getHeight() / bitmap.getWidth();
	    float displayHeightRatio   = (float)height / (float)width;
	    
	    float resizeRatio = 0.0f;
	    int offsetWidth = 0;
	    int offsetHeight = 0;
	    
	    // The image is taller than the target shape, so width is matched and the excess height is
	    // split evenly above and below. Otherwise height is matched. For example, a 1000x500 image
	    // for 400x400 gives ratio 0.8, a scaled size of 800x400, and offsetWidth 400 - 200 = 200.
	    if (picWindowHeightRatio > displayHeightRatio) {
	      // 縦長の画像は、widthを基準にresize
	      resizeRatio = (float)width / bitmap.getWidth();
	      offsetWidth = 0;
	      offsetHeight = (int)((((float)bitmap.getHeight() * resizeRatio) / 2) - (height / 2));
	    } else {
	      // それ以外は、heightを基準にresize
	      resizeRatio = (float)height / bitmap.getHeight();
	      offsetHeight = 0;
	      offsetWidth = (int)((((float)bitmap.getWidth() * resizeRatio) / 2) - (width / 2));
	    }
		
		Matrix matrix = new Matrix();
		matrix.postScale(resizeRatio, resizeRatio);
		// Applies the scale to the full image. The second createBitmap then cuts the target-sized
		// window at the computed offsets.
		Bitmap imageAll = Bitmap.createBitmap(bitmap, 0, 0, 
							bitmap.getWidth(), bitmap.getHeight(), 
							matrix, true);
		return Bitmap.createBitmap(imageAll, offsetWidth, offsetHeight, width, height);
	}
	
    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo through the current activity, so an
     * activity must be registered.
     */
    public static boolean isDebuggable() {
    	 boolean debuggable = false;

         PackageManager pm = getCurrentActivity().getPackageManager();
         try
         {
             ApplicationInfo appinfo = pm.getApplicationInfo(getCurrentActivity().getPackageName(), 0);
             debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
         }
         catch(PackageManager.NameNotFoundException e)
         {
        	 e.printStackTrace();
             // debuggable variable will remain false
         }

         return debuggable;  
	}
	
	/**
	 * bitmap画像を保存
	 * @param bmp 保存するbitmap画像
	 * @param path 保存先のファイルパス（ファイル名のみ使用）
	 * @return 保存できたらtrue、ファイルを開けなければfalse
	 */
	public static boolean saveImage(Bitmap bmp, String path) {
		File f = new File(path);	
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream( getSharedContext().openFileOutput(f.getName(), Activity.MODE_PRIVATE));
			// PNG is lossless, so the quality argument 80 has no effect for this format.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}  
	
	/** Toast表示
	 * @param message
	 */
	public static void toast( final String message ) {
		// Posted to uiHandler. It reads the currentActivity field at run time rather than a
		// context captured at call time.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * The string resource is resolved on the calling thread before anything is posted.
	 */
	public static void toast(int messageid) {
		if( isUseNativeActivity ) {
			alert(null, getCurrentActivity().getString(messageid));
		} else {
			BsmoHelpers.toast( getCurrentActivity().getString(messageid) );
		}
	}
	
	/**
	 * The first call needs a current activity. After that the cached value is returned and never
	 * refreshed.
	 */
	public static float getScaledDensity() {
		if (scaledDensity == 0.0f) {
			DisplayMetrics metrics = new DisplayMetrics();
			getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			scaledDensity = metrics.scaledDensity;		
		}
		return scaledDensity;
	}
	
	/**
	 * getClass().getMethod finds only public methods, inherited ones included, whose parameter
	 * types match classes exactly. The result is null when the lookup fails.
	 */
	public static Method getMethod( Object object, String methodName, Class[] classes ) {
		Method method = null;
		try {
			method = object.getClass().getMethod(methodName, classes);
		} catch (SecurityException e) {
			BsmoLogUtil.e("ERROR", "getMethod " + object.toString() + " " + methodName, e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return method;		
	}
	
	/**
	 * 画面サイズを取得する。
	 * 配列の中身順は、0:幅、1:高さ
	 */
	public static int[] getScreenSize() {
    	WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	// These are the sizes in the current rotation, so the two values swap when the device
    	// turns.
    	return new int[]{ display.getWidth(), display.getHeight() };
    }
		
	public static boolean isTablet() {
	    WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
	    Display dsp = wm.getDefaultDisplay();
	    BsmoLogUtil.d("DranobexSDK", String.format("wWH=%d,%d,sca=%f", dsp.getWidth(), dsp.getHeight(), getScaledDensity()));
	    // Divides the longer pixel side by scaledDensity, which includes the user's font scale.
	    // For example, 1920 px at 2.0 gives 960 and counts as a tablet, while at 3.0 it gives 640
	    // and does not.
	    int larger = (int) (Math.max(dsp.getWidth(), dsp.getHeight()) / getScaledDensity());
	    return larger >= 900;
	}
	
	/** ステータスバーを表示するかどうか（全画面表示の切り替え）.  
	 */
	public static void setStatusbarVisible(boolean visible){
	     // Changes the window flags directly on the calling thread, not through uiHandler.
	     if(visible){
	             getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     }else{
	             getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     }
	}

	/**
	 * Parses everything after the first "?". With no "?", indexOf returns -1 and the whole string
	 * is parsed. "a?x=1&y=&z" gives x="1", y="" and z="". A part such as "t=a=b" splits into three
	 * and is skipped, values are not URL-decoded, and a repeated key keeps its last value.
	 */
	public static HashMap<String,String> parseUrlParams(String url) {
		if (url == null || url.length() == 0 )
			return null;
		HashMap<String,String> map = new HashMap<String,String>();
		int start = url.indexOf("?");
		String subpart = url.substring(start+1);
		String[] kv = subpart.split("&");
		for( String part : kv ) {
			String[] ar = part.split("=");
			if( ar.length == 0 )
				continue;
			if( ar.length == 1 )
				map.put( ar[0], "");
			else if( ar.length == 2 )
				map.put(ar[0], ar[1]);
		}
		return map;
	}
	
	/**
	 * The two exact portal root URLs return false before the broader checks, even though the
	 * domain pattern would accept them. Login and OAuth page prefixes of the supported sign-in
	 * services return true, then the SDK's own domains do. Anything else is logged and rejected.
	 */
	public static boolean isDranobexSite(String url ) {
		if( url.equals("http://app1.sdk-portal.example/")) {
			return false;
		}
		if( url.equals("http://app2.sdk-portal.example/")) {
			return false;
		}
		if( url.startsWith("https://api.twitter.com/oauth/authorize")) {
			return true;
		}
		if(url.startsWith("https://twitter.com/intent/sessions")) {
			return true;
		}
		if(url.startsWith("https://twitter.com/login/error")) {
			return true;			
		}
		if(url.startsWith("https://twitter.com/sessions")) {
			return true;
		}
		if( url.startsWith("https://twitter.com/oauth/authorize")) {
			return true;
		}
		if( url.startsWith("https://api.twitter.com/intent/sessions")) {
			return true;
		}
		if( url.startsWith("https://api.twitter.com/login/error")) {
			return true;			
		}
		if( url.startsWith("https://api.twitter.com/sessions")) {
			return true;
		}
		if( url.startsWith("https://accounts.google.com/o/oauth2")) {
			return true;
		}
		if( url.startsWith("https://accounts.google.com/ServiceLogin")) {
			return true;
		}
		if( url.startsWith("https://accounts.google.co.jp/accounts")) {
			return true;
		}
		if(isFacebookUrl(url)) {
			return true;
		}
		// Accepts http or https, the portal's or the chat site's domain with any number of subdomain
		// labels, and an optional port. Only "/", "?" or "#" may follow the host, so a host that
		// merely begins with the domain name does not match.
		if( Pattern.compile("^https?://([A-Za-z0-9-]+\\.)*(sdk-portal|chat-service)\\.example(:\\d+)?([/?#].*)?$").matcher(url).matches()) {
			return true;
		}
		BsmoLogUtil.d("DranobexSDK", "Not a Dranobex site. url="+url);
		return false;
	}
	public static boolean isFacebookUrl(String url) {
		if( url.startsWith("https://www.facebook.com/dialog/oauth")) {
			return true;
		}
		if( url.startsWith("https://www.facebook.com/v")) {
			return true;
		}
		if( url.startsWith("https://m.facebook.com/")) {
			return true;
		}
		
		return false;	
	}
	
	public static void logout() {
		
		// Read before removeUserInfo, since removing the user changes the authorization state.
		// This way the notification fires only if someone was actually logged in.
		boolean needNotification = Dranobex.getSharedInstance().isAuthorized();
		Dranobex.getSharedInstance().removeUserInfo();

		SharedPreferences.Editor editor = BsmoHelpers.getSharedPreferencesPrivate().edit();
		editor.remove("PREF_APPLI_OPTION_KEY");
		editor.commit();

		if(needNotification) {
			// ログイン状態の通知.
			BsmoNotificationCenter.getSharedInstance().postNotification("userChanged");
		}
	}
	
	/**
	 * Returns 0, 90, 180 or 270 from the EXIF orientation, and -1 when the file's EXIF cannot be
	 * read. Mirrored orientations match none of the checks and give 0.
	 */
	public static int getRotateDegree(String path) {
		int degree = -1;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			
			degree = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
			
			// Orientationの情報をリセットする
			if (degree != 0) {
				// Writes the tag back as undefined, so a second call on the same file returns 0.
				// The caller is expected to apply the rotation to the pixels itself.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_UNDEFINED));
			    exif.saveAttributes();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			degree = -1;
		}

		return degree;
	}
	
	/**
	 * 外部ストレージが利用可能かどうかのチェック
	 * 
	 */
	public static boolean isMountedSD()
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}
	
	/**
	 * アプリのファイル領域のパスを返す 
	 */
	public static String getDataPackageDir() {
		// The absolute path of the app's private files directory, as produced by File.toString.
		return new StringBuffer()
			.append(getSharedContext().getFilesDir())
			.toString();
	}

	/**
	 * リサイズした画像のcacheのファイルパス
	 */
	public static String getResizeImgCacheFilePath() {
		// The path is assembled from the package name and ends with a slash. The directory is not
		// created here.
		return new StringBuilder("/data/data/")
			.append(BsmoHelpers.getCurrentActivity().getPackageName())
			.append("/files/Caches/chat/")
			.toString();
	}
	
	/**
	 * OSのバージョンを返す
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * デバイス名
	 */
	public static String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * 空でない要素を区切り文字でつないだ文字列を返す
	 */
	public static String changeArrayToText(ArrayList<String> array, String separator) {
		// Null and empty entries are skipped and the separator goes only between kept entries.
		// ["a", "", null, "b"] with "," gives "a,b", and an empty list gives "".
		String txt = "";
		for( int i = 0; i < array.size(); i++) {
			if( array.get(i) == null || array.get(i).length() == 0 ) {
				continue;
			}
			if(txt == null || txt.length() == 0){
				// 1つめは区切り文字は必要ない
			} else {
				txt += separator;
			}
			txt += array.get(i);
		}
		return txt;
	}
	
	/**
	 * A fixed SDK version string, independent of the host app's version returned by getAppVersion.
	 */
	public static String getSdkVersion() {
		return "3.3.0";
	}	
}
