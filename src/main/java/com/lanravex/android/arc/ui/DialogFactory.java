/*
 * Lets code outside the ui package build these dialogs, since the AppProgressDialog constructor is
 * package-private.
 */
package com.lanravex.android.arc.ui;

import android.content.Context;

/** Creates the app's dialogs. */
public class DialogFactory {

	public static AppDialog createDialog(Context context) {
		return new AppDialog(context);
	}

	public static AppProgressDialog createProgressDialog(Context context) {
		return new AppProgressDialog(context);
	}
}
