/*
 * Checks and requests special permissions: drawing over other apps, usage-stats access and
 * exemption from battery optimization. Each check answers true on platform versions older than the
 * one that introduced the permission, so only false calls for action. The request methods open the
 * matching system settings screen and return false when they did so, or true when nothing had to
 * be asked.
 */
package com.lanravex.android.arc.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.apache.log4j.Logger;

import java.util.List;

public class PermissionChecker {
	private static final Logger log = Logger.getLogger(PermissionChecker.class);

	public static boolean requestOverlayPermission(Activity a, int requestCode) {
		boolean result = true;

		// The settings screen's outcome isn't known here. A false result only means the screen was
		// opened; the answer comes back through onActivityResult with requestCode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionChecker.canDrawOverlays(a)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + a.getPackageName()));
			a.startActivityForResult(intent, requestCode);
			result = false;
		}

		return result;
	}

	/**
	 * 사용 기록 권한이 있는지 체크한다.
	 */
	public static boolean hasUsageAccess(Context ctx) {
		boolean hasAccess = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				UsageStatsManager usm = (UsageStatsManager)ctx.getSystemService(Context.USAGE_STATS_SERVICE);
				long endTime = System.currentTimeMillis();
				// Queries daily stats from epoch 0 up to now. Without usage access the platform
				// returns an empty list rather than throwing, so an empty result is read as no
				// access; a device with no recorded usage reads the same way.
				List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, endTime);
				hasAccess = stats.isEmpty() == false;
			} catch (Exception ex) {
				// Any failure, such as a missing service, also counts as no access.
				log.debug("", ex);
				hasAccess = false;
			}
		}

		return hasAccess;
	}

	/**
	 * 배터리 최적화 예외 대상인지 확인한다.
	 */
	public static boolean isIgnoringBatteryOptimizations(Context ctx, String packageName) {
		boolean isIgnoring = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			// Below M there is no battery optimization, so the default true stands.
			isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
		}
		return isIgnoring;
	}

	/**
	 * The annotation only affects lint. Below M, isIgnoringBatteryOptimizations returns true, so
	 * the settings action is never used there.
	 */
	@TargetApi(23)
	public static boolean requestIgnoreBatteryOptimizations(Context ctx, String packageName, int requestCode) {
		boolean hasIgnore = true;
		Intent intent = new Intent();

		if (!isIgnoringBatteryOptimizations(ctx, packageName)) {
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
			try {
				// -1 means no result is wanted; with it, or with a non-Activity context, the
				// intent starts without a callback.
				if (requestCode != -1 && ctx instanceof Activity) {
					((Activity)ctx).startActivityForResult(intent, requestCode);
				} else {
					ctx.startActivity(intent);
				}
				// Reached only after a successful launch. When no activity handles the action, the
				// trace is printed and the method still returns true.
				hasIgnore = false;
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}

		return hasIgnore;
	}

	/**
	 * 권한  있는지 확인한다.
	 */
	public static boolean canDrawOverlays(Context ctx) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(ctx) : true;
	}
}
