/*
 * Runs the module check as a small status sequence. initModule posts CHECKING, initialize looks
 * the core package up, and queryMobileBinary asks the web server asynchronously and posts the
 * final status from its callback. Because statuses go through the screen's Handler, handleStatus
 * runs on that handler's thread and builds its dialogs there. corePackageInfo, coreApplicationInfo
 * and updateJson are filled in by these steps and read afterwards by the screen. The static
 * helpers name the core package, give the download folder and start the system installer.
 */
package com.lanravex.android.arc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import com.lanravex.android.arc.ui.AppDialog;
import com.lanravex.android.arc.ui.DialogFactory;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Finds the core module package that captures the screen and injects input, checks it against the
 * version the web server publishes, and fetches it when it is missing or out of date. Every
 * outcome is posted to the screen's handler as message 103 with a status; the screen hands it
 * back to handleStatus, which calls its ModuleCallback.
 */
public class ModuleLoader {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ModuleLoader.class);

	/** What the screen does on a module check status (message 103). */
	public interface ModuleCallback {
		/** A dialog about module appType (2 = the core module) to show. */
		void showDialog(AppDialog dialog, int appType);

		/** Install module appType: storeType 2 = from the market, otherwise download it. */
		void requestInstall(int appType, int storeType);

		/** The download of module appType is done: path holds it, fileName names it. */
		void requestInstall(int appType, String path, String fileName);

		/** The user declined a needed module: close. */
		void dismiss();

		/** The module is ready. */
		void proceedToLoad();

		/** A check is running. */
		void showChecking();
	}

	public static final int APP_TYPE_CORE = 2;

	public static final int STATUS_READY = 0;
	public static final int STATUS_CHECKING = 1;
	public static final int STATUS_UPDATE = 2;
	public static final int STATUS_DOWNLOAD = 3;
	public static final int STATUS_FAILED = 4;
	/** The core module is not installed and no controller package or inner Knox SDK stands in for it. */
	public static final int STATUS_MISSING = 5;

	final RemoteControlApplication app;
	final Context context;
	final Handler handler;
	/**
	 * With updates disabled, initModule posts READY without asking the server.
	 */
	boolean updateEnabled = true;
	/**
	 * Refreshed from the "useInnerKnoxSdk" preference on every initialize.
	 */
	boolean innerKnox;
	/** The screen's opening check (checkModules): CHECKING and READY are not posted, so nothing is loaded. */
	boolean openingCheck;

	public PackageInfo corePackageInfo;
	public ApplicationInfo coreApplicationInfo;
	/** The web server's coreBean: version "vd", fileName, md5, manufacturers. */
	public JSONObject updateJson;

	public ModuleLoader(RemoteControlApplication app, Context context, Handler handler) {
		this.app = app;
		this.context = context;
		this.handler = handler;
	}

	public void setUpdateEnabled(boolean enabled) {
		updateEnabled = enabled;
	}

	/** Looks the core module package up; false, with MISSING posted, when it is missing. */
	public boolean initialize() {
		String packageName = resolveModulePackage(context);
		corePackageInfo = PackageIntents.getPackageInfo(context, packageName);
		coreApplicationInfo = PackageIntents.getApplicationInfo(context, packageName);
		innerKnox = PrefsHelper.getDefaultPrefs(context).getBoolean("useInnerKnoxSdk", false);
		// Missing only when all three are absent. Example: no core package, no controller package
		// and the preference false gives missing; if any one of them is present, initialize
		// returns true.
		boolean missing = coreApplicationInfo == null && !app.hasControllerPackage() && !innerKnox;
		if (missing) post(STATUS_MISSING);
		return !missing;
	}

	/** The screen's opening check: initModule, with only MISSING, UPDATE or FAILED handed on. */
	public void checkModules() {
		openingCheck = true;
		initModule();
	}

	/**
	 * The module check: CHECKING, then MISSING, READY, or UPDATE when the server publishes another
	 * version of the installed core module (asked only when updates are enabled).
	 */
	public void initModule() {
		post(STATUS_CHECKING);
		if (!initialize()) return;
		// Only an installed core module (package info found) with no controller package or
		// innerKnox is version-checked; every other case is ready at once.
		if (updateEnabled && corePackageInfo != null && !app.hasControllerPackage() && !innerKnox) {
			queryMobileBinary(false);
		} else {
			post(STATUS_READY);
		}
	}

	/** Asks the web server for the core module to install it: DOWNLOAD, or FAILED. */
	public void requestMobileBinary() {
		queryMobileBinary(true);
	}

	/**
	 * install picks the meaning of the reply: true means fetch it (DOWNLOAD or FAILED), false
	 * means compare versions (UPDATE or READY).
	 */
	private void queryMobileBinary(final boolean install) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("model", "core"));
		params.add(new BasicNameValuePair("version", String.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("deviceModel", Build.MODEL));
		// Lower-cased so the server gets one spelling whatever case the device reports.
		params.add(new BasicNameValuePair("manufacturers", Build.MANUFACTURER.toLowerCase()));

		HttpHelper.createRequest(context, null, HttpHelper.RequestType.getMobleBinaryCore, HttpHelper.ResponseFormat.JSON,
				app.getConfig().getServerUrl(context) + "/external/getMobileBinary.do", params, true, 30000, "utf-8",
				new HttpHelper.ResultCallback() {
					@Override
					public void onSuccess(HttpHelper.Result result) {
						// Without a published core module an install fails and a version check passes.
						int status = install ? STATUS_FAILED : STATUS_READY;
						try {
							JSONObject json = (JSONObject) result.data;
							// A reply without "result" makes getString throw JSONException. A
							// reply whose data is not a JSONObject throws ClassCastException. Both
							// land in the catch, and the default status is posted.
							if (json.getString("result").equals("success") && !json.isNull("coreBean")) {
								updateJson = json.getJSONObject("coreBean");
								if (install) {
									status = STATUS_DOWNLOAD;
								} else if (!updateJson.getString("vd").equals(corePackageInfo.versionName)) {
									status = STATUS_UPDATE;
								}
							}
						} catch (Exception e) {
							logger.debug("", e);
						}
						post(status);
					}

					@Override
					public void onFailure(HttpHelper.Result result) {
						// A network failure follows the same defaults as an empty reply: FAILED
						// for an install, READY for a check.
						post(install ? STATUS_FAILED : STATUS_READY);
					}
				}, null);
	}

	private void post(int status) {
		// && binds tighter than ||. With openingCheck set, CHECKING (1) gives false || (false &&
		// …) and is dropped, while MISSING (5) gives false || (true && true) and is sent. Once
		// set, the flag filters every later post on this loader too.
		if (!openingCheck || status != STATUS_CHECKING && status != STATUS_READY)
			handler.obtainMessage(103, status).sendToTarget();
	}

	/** Calls the callback for a status of message 103. */
	public void handleStatus(final ModuleCallback callback, int status) {
		logger.debug("module status >> " + status);
		switch (status) {
			case STATUS_CHECKING:
				callback.showChecking();
				break;
			case STATUS_MISSING:
			// MISSING and UPDATE share one non-cancelable dialog and differ only in message and
			// button actions.
			case STATUS_UPDATE: {
				// a missing module is fetched as the accept-number screen offers it: Install asks the web server
				final boolean missing = status == STATUS_MISSING;
				AppDialog dialog = DialogFactory.createDialog(context);
				dialog.setTitle(context.getString(R.string.message));
				dialog.setMessage(context.getString(missing ? R.string.not_installed_core_app : R.string.update_core_app));
				dialog.setCancelable(false);
				dialog.setPositiveButton(context.getString(R.string.install), new AppDialog.ButtonClickListener() {
					public void onClick() {
						// For a missing module, Install first asks the server. Its DOWNLOAD or
						// FAILED comes back as another status 103, and only DOWNLOAD leads to
						// requestInstall.
						if (missing) requestMobileBinary();
						else callback.requestInstall(APP_TYPE_CORE, app.getConfig().getInstallType());
					}
				});
				// A missing module's No button gets no listener, so callback.dismiss is reached
				// only when declining an update.
				dialog.setNegativeButton(context.getString(android.R.string.no), missing ? null : new AppDialog.ButtonClickListener() {
					public void onClick() {
						callback.dismiss();
					}
				});
				callback.showDialog(dialog, APP_TYPE_CORE);
				break;
			}
			case STATUS_DOWNLOAD:
				// The install type comes from the config; ArcConfig's 1 means a download rather
				// than the market.
				callback.requestInstall(APP_TYPE_CORE, app.getConfig().getInstallType());
				break;
			case STATUS_FAILED: {
				AppDialog dialog = DialogFactory.createDialog(context);
				dialog.setMessage(context.getString(R.string.mobule_check_error));
				dialog.setPositiveButton(context.getString(android.R.string.ok), null);
				// appType 0, not APP_TYPE_CORE, since this dialog reports a check error rather
				// than asking about the core module.
				callback.showDialog(dialog, 0);
				break;
			}
			default:
				// READY and any unknown status both end here.
				callback.proceedToLoad();
				break;
		}
	}

	/** The core module's native library directory becomes the control session name; a missing module leaves it. */
	public static void applyNativeLibraryPath(RemoteControlApplication app, ApplicationInfo coreApplicationInfo) {
		// With a null ApplicationInfo, the value set earlier on the application stays.
		if (coreApplicationInfo != null) app.setNativeLibraryDir(coreApplicationInfo.nativeLibraryDir);
	}

	/** The package name of the core module. */
	public static String resolveModulePackage(Context context) {
		// The core module lives in a sibling package, e.g. "a.b" gives "a.b.core".
		return context.getPackageName() + ".core";
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Where downloaded packages are kept for the installer to read (shared through the FileProvider). */
	public static String getAppDataPath(Context context) {
		return context.getFilesDir().getPath();
	}

	/** Opens the system installer on a package file. */
	public static void installFromFile(Context context, File file) {
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
				: Uri.fromFile(file);
		PackageIntents.startInstall(context, uri);
	}
}
