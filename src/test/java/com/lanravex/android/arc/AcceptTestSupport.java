package com.lanravex.android.arc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared steps of the accept-number and user-select tests. */
final class AcceptTestSupport {

	/** Idles the main looper until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Installs the core module package the app looks for. */
	static void installCoreModule(RemoteControlApplication app, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = ModuleLoader.resolveModulePackage(app);
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nativeLibraryDir = "/data/app/core/lib";
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
