/*
 * Holds static setup shared by tests that need the core module installed before any screen runs.
 */
package com.lanravex.android.arc;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;


/** Shared steps of the accept-number and user-select tests. */
final class AcceptTestSupport {


	/** Installs the core module package the app looks for. */
	static void installCoreModule(RemoteControlApplication app, String version) {
		// Registers a package under the name ModuleLoader resolves, with the given version name
		// and a native library directory, so code that looks the module up by package name finds
		// it.
		PackageInfo info = new PackageInfo();
		info.packageName = ModuleLoader.resolveModulePackage(app);
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nativeLibraryDir = "/data/app/core/lib";
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
