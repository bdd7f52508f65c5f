/*
 * Collects dialog settings on an AlertDialog.Builder and builds the dialog only in show, so
 * setters called after show do not change the dialog already shown. Button and dismiss callbacks
 * are wrapped in Android's listener types.
 */
package com.lanravex.android.arc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's message dialog: title, message, an optional custom view and up to two buttons, shown
 * as an AlertDialog. Created through DialogFactory.
 */
public class AppDialog {

	public interface ButtonClickListener {
		void onClick();
	}

	public interface DismissListener {
		void onDismiss();
	}

	private final AlertDialog.Builder builder;
	private DismissListener dismissListener;
	private AlertDialog dialog;

	/**
	 * Package-private, so only classes in this package create dialogs.
	 */
	AppDialog(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public void setTitle(CharSequence title) {
		builder.setTitle(title);
	}

	public void setMessage(CharSequence message) {
		builder.setMessage(message);
	}

	public void setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
	}

	public void setCustomView(View view) {
		builder.setView(view);
	}

	public void setPositiveButton(String text, ButtonClickListener listener) {
		builder.setPositiveButton(text, wrap(listener));
	}

	public void setNegativeButton(String text, ButtonClickListener listener) {
		builder.setNegativeButton(text, wrap(listener));
	}

	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public void show() {
		dialog = builder.create();
		// The field is read when the dialog closes, so a listener set after show is still called.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
		dialog.show();
	}

	private static DialogInterface.OnClickListener wrap(final ButtonClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// A null listener makes the button only close the dialog.
				if (listener != null)
					listener.onClick();
			}
		};
	}
}
