/*
 * Reads and writes the registration state in the app preferences through PrefsHelper, one key per
 * value, with every method static and taking the Context. The login thread and each task read the
 * id and token from here for every connection, and the notice fetch reads the seq.
 */
package com.lanravex.android.arc.service.regdevice;

import android.content.Context;

import com.lanravex.android.arc.util.PrefsHelper;

/**
 * The device's registration as stored in the app preferences: the device id (made from the Wi-Fi
 * MAC that WifiMacFetcher reads), the registered flag, the token the web server gave at
 * registration and the seq of the last notice shown.
 */
public class DeviceRegistry {

	public static boolean isRegistered(Context context) {
		return PrefsHelper.getAppPrefs(context).getBoolean("registered", false);
	}

	public static void saveRegistered(Context context, boolean registered) {
		PrefsHelper.putAppPref(context, "registered", registered);
	}

	public static String getRegistDeviceId(Context context) {
		return PrefsHelper.getAppPrefs(context).getString("deviceId", null);
	}

	public static void saveDeviceId(Context context, String deviceId) {
		PrefsHelper.putAppPref(context, "deviceId", deviceId);
	}

	public static void saveWifiMacAddress(Context context, String macAddress) {
		PrefsHelper.putAppPref(context, "wifiMacAddress", macAddress);
	}

	/** Makes the device id from the saved MAC (its hex digits, upper case); none without a MAC. */
	public static void initDeviceId(Context context) {
		String mac = PrefsHelper.getAppPrefs(context).getString("wifiMacAddress", null);
		if (mac == null) return;
		// Keeps only hex digits, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; a MAC with no hex
		// digit saves nothing and leaves any earlier id in place.
		String id = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		if (!id.isEmpty()) saveDeviceId(context, id);
	}

	public static String getDeviceToken(Context context) {
		return PrefsHelper.getAppPrefs(context).getString("deviceToken", null);
	}

	public static void saveDeviceToken(Context context, String token) {
		PrefsHelper.putAppPref(context, "deviceToken", token);
	}

	public static long getNoticeSeq(Context context) {
		// Defaults to 0, so before any save a fetch asks for every notice with a seq above 0.
		return PrefsHelper.getAppPrefs(context).getLong("noticeSeq", 0L);
	}

	public static void saveNoticeSeq(Context context, long seq) {
		PrefsHelper.putAppPref(context, "noticeSeq", seq);
	}

	/** Forgets the registration (flag, token, notice seq); the device id stays the device's own. */
	public static void clearRegistration(Context context) {
		// deviceId and wifiMacAddress are left in place.
		PrefsHelper.putAppPref(context, "registered", null);
		PrefsHelper.putAppPref(context, "deviceToken", null);
		PrefsHelper.putAppPref(context, "noticeSeq", null);
	}
}
