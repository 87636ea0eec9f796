/*
 * Static helpers shared across the app: speech gating, URL building, device and network queries, a
 * general emptiness test, and toast or detail-view display. TTS_ALLOWED is shared state:
 * forbiddenTTS recomputes it from a marker file, and syncTTS reads it. syncForceTTS and toast
 * always speak, whatever the flag says.
 */
package com.elvator.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import shared.lib.phone.CallUtils;

import com.elvator.common.ContentDetailView;
import com.elvator.common.PreferenceHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class Fusion {
	public static boolean DEBUG = false;
	public static String SERVER_ADDRESS = "www.sample-host.example:8080/Server01WebSite/";
	public static String MARKET_ADDRESS = "market.sample-host.example/market/";

	public static boolean PREF_TTS_LABLE_ENABLED = false;

	/**
	 * Starts true and is changed only by forbiddenTTS, so syncTTS speaks until that method has run
	 * and found the marker file.
	 */
	private static Boolean TTS_ALLOWED = true;

	public static Boolean HELP_MODE = false;

	/**
	 * Filled with a host then a path, with the scheme prefixed; used by all three URL getters.
	 */
	private final static String URL_PATTERN = "http://%s/%s";

	public static boolean forbiddenTTS() {
		// The assignment stores "marker file absent" into TTS_ALLOWED, and the method returns its
		// negation, so each call also refreshes the flag.
		return !(TTS_ALLOWED = !new File(Environment.getExternalStorageDirectory(), ".igTTS").exists());
	}

	public static String getApplicationName(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			// Any failure, such as an unknown package name, returns null rather than throwing.
			return (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * 获取IMEI串
	 */
	public static String getIMEI(Context context) {
		return CallUtils.getDeviceId(context);
	}

	/**
	 * 获取Wifi MAC地址
	 */
	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
		if(info != null) {
			return info.getMacAddress();
		} else {
			// A fixed placeholder is returned when there is no Wi-Fi service or connection info.
			return "ffffffffffff";
		}
	}

	public static String getMarketURL(String path) {
		return String.format(URL_PATTERN, Fusion.MARKET_ADDRESS, path);
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @return the type of the active network, or -1 if there is no available network.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager == null) {
			return -1;
		} else {
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			// Returns -1 for no connectivity service, no active network, or an unavailable one;
			// otherwise the platform's network type constant.
			if(networkInfo == null) {
				return -1;
			} else if(!networkInfo.isAvailable()) {
				return -1;
			} else {
				return networkInfo.getType();
			}
		}
	}

	public static String getServerURL(String path) {
		return String.format(URL_PATTERN, Fusion.SERVER_ADDRESS, path);
	}

	public static String getURL(String host, String path) {
		return String.format(URL_PATTERN, host, path);
	}

	/**
	 * 判断对象是否为空
	 * 1. null
	 * 2. 字符串长度为0
	 * 3. list的size为0
	 * 4. map的size为0
	 */
	public static boolean isEmpty(Object o) {
		if(o == null) {
			return true;
		} else if(o instanceof String) {
			return ((String) o).length() == 0;
		} else if(o instanceof List<?>) {
			return ((List<?>) o).isEmpty();
		} else if(o instanceof Map<?, ?>) {
			return ((Map<?, ?>) o).isEmpty();
		} else {
			// Any other type, including arrays and sets, counts as non-empty.
			return false;
		}
	}

	public static void openTextDetail(Context context, String text) {
		Intent intent = new Intent(context, ContentDetailView.class);
		intent.putExtra("ContentDetail", text);
		intent.putExtra("TextSize", 14);
		context.startActivity(intent);
	}

	public static void syncForceTTS(String tts) {
		PreferenceHelper.getInstance().forceSpeak(tts);
	}

	public static void syncTTS(String tts) {
		if(Fusion.TTS_ALLOWED) {
			PreferenceHelper.getInstance().speak(tts);
		}
	}

	/**
	 * 强制话术
	 */
	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		// Uses the forced path, so the toast is spoken even when TTS_ALLOWED is false.
		syncForceTTS(text);
	}

}
