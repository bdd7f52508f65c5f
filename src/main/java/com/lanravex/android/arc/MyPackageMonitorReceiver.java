/*
 * Reacts to each delivered broadcast with two independent checks. It starts the
 * device-registration service in the foreground when the device is registered and has a non-null
 * id, and it restarts the app when the "installedMonitorMainPackage" preference is true. Either,
 * both or neither may run.
 */
package com.lanravex.android.arc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.util.PrefsHelper;

/**
 * Detects changes in packages.
 */
public class MyPackageMonitorReceiver extends BroadcastReceiver {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(MyPackageMonitorReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DeviceRegistry.isRegistered(context) &&
			DeviceRegistry.getRegistDeviceId(context) != null) {
			Intent regDeviceIntent = new Intent(context, RegDeviceService.class);
			// ContextCompat uses startForegroundService on API 26 and later and startService
			// before that. On 26+ the service must call startForeground soon after starting.
			android.support.v4.content.ContextCompat.startForegroundService(context, regDeviceIntent);
		}

		SharedPreferences settings = PrefsHelper.getDefaultPrefs(context);
		// An absent preference reads as false, so no restart happens.
		if (settings.getBoolean("installedMonitorMainPackage", false)) {
			logger.debug("[my-package-monitor] replaced.");
			CorePackageMonitorReceiver.restartApp(context);
		}
	}
}
