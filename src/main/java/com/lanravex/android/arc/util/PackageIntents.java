/*
 * Static helpers around the package manager and activity manager. They build view and delete
 * intents for APKs, start installs and uninstalls, look up application and package info, and check
 * whether a service class is running. The lookup methods return null instead of throwing when the
 * package isn't installed. startInstall builds on createViewIntent, and uninstallPackage builds on
 * createUninstallIntent.
 */
package com.lanravex.android.arc.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import org.apache.log4j.Logger;

public class PackageIntents {
	private static final Logger log = Logger.getLogger(PackageIntents.class);
	
	public static Intent createViewIntent(Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes the system route this VIEW intent to the package installer.
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		
		return i;
	}
	
	public static Intent createUninstallIntent(String packageName) {
		// Produces a "package:<name>" URI, the form ACTION_DELETE expects for an uninstall prompt.
		return new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
	}

	public static ApplicationInfo getApplicationInfo(Context ctx, String pkgName, int flag) {
		PackageManager pm = ctx.getPackageManager();

		ApplicationInfo appinfo = null;
		try {
			appinfo = pm.getApplicationInfo(pkgName, flag);
		} catch (NameNotFoundException ignored) {
		}
		return appinfo;
	}

	public static void startInstall(Context ctx, Uri uri) {
		startInstall(ctx, uri, null);
	}

	/**
	 * 패키지를 설치한다.
	 */
	public static void startInstall(Context ctx, Uri uri, Integer requestCode) {
		Intent i = createViewIntent(uri);
		// 권한을 추가한다.
		ctx.grantUriPermission(ctx.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The flag extends read access on the URI to whichever activity receives the intent, such
		// as the installer.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// startActivityForResult exists only on Activity, so with a plain Context or a null
		// requestCode the intent starts without a result callback.
		if (requestCode != null && ctx instanceof Activity) {
			((Activity)ctx).startActivityForResult(i, requestCode);
		} else {
			ctx.startActivity(i);
		}
	}

	/**
	 * 서비스가 실행되고 있는지 확인한다.
	 */
	public static boolean isServiceRunning(Context ctx, String className) {
		ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked, and a match needs the exact fully
		// qualified class name. On newer platform versions this list holds only the calling app's
		// own services.
		for (RunningServiceInfo service : manager.getRunningServices(100)) {
			if (service.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static ApplicationInfo getApplicationInfo(Context ctx, String pkgName) {
		// Flag 0 asks for no extra metadata.
		return getApplicationInfo(ctx, pkgName, 0);
	}

	/**
	 * 패키지 정보를 생산한다.  
	 */
	public static PackageInfo getPackageInfo(Context ctx, String pkgname) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pkginfo = null;

		try {
			pkginfo = pm.getPackageInfo(pkgname, 0);
		} catch (NameNotFoundException e) {
			// A package that isn't installed is logged at debug level and null is returned.
			log.debug("", e);
		}

		return pkginfo;
	}

	/**
	 * 해당 패키지를 Uninstall 한다.
	 */
	public static void uninstallPackage(Context ctx, String targetPkg) {
		Intent intent = createUninstallIntent(targetPkg);
		ctx.startActivity(intent);
	}
}
