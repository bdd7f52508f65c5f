package com.lanravex.android.arc.service.regdevice;

import android.content.Context;

import com.lanravex.android.arc.util.PrefsHelper;

/** The device's registration as stored in the app preferences. */
public class DeviceRegistry {

    public static boolean isRegistered(Context context) {
        return PrefsHelper.getAppPrefs(context).getBoolean("registered", false);
    }

    public static String getRegistDeviceId(Context context) {
        return PrefsHelper.getAppPrefs(context).getString("deviceId", null);
    }
}
