/*
 * Launches whatever activity handles the home category.
 */
package com.lanravex.android.arc.monitor;

import android.content.Context;
import android.content.Intent;

/** Brings the home screen to the front. */
public class HomeRedirector {

	public static void goHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Required when the context is not an activity, such as the application context that
		// LockAppManager passes.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
