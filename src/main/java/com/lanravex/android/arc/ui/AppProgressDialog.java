/*
 * The constructor installs one platform cancel listener that forwards to whichever CancelListener
 * is held when the cancel happens, so the app listener can be set or swapped after the dialog is
 * built; other packages create it through DialogFactory.
 */
package com.lanravex.android.arc.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A spinner dialog with a message; cancelling it (back key) tells the cancel listener, which
 * callers use to abort the request the dialog waits on.
 */
public class AppProgressDialog extends ProgressDialog {

	public interface CancelListener {
		void onCancel();
	}

	private CancelListener cancelListener;

	AppProgressDialog(Context context) {
		super(context);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A dialog cancelled before setCancelListener is called, or after it is set to
				// null, just closes.
				if (cancelListener != null)
					cancelListener.onCancel();
			}
		});
	}

	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}
}
