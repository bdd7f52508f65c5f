/*
 * Shows user messages as custom toasts and as simple OK dialogs. showToast inflates a layout with
 * the application's toast icon and HTML-rendered text, cancels the toast passed in and returns the
 * new one. Passing the returned toast into the next call replaces the old message instead of
 * queueing behind it.
 */
package com.lanravex.android.arc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.R;

public class UiMessages {
	public static Toast showToast(Context ctx, int messageId, Toast toast) {
		return showToast(ctx, ctx.getString(messageId), toast);
	}
	
	public static Toast showToast(Context ctx, String message, Toast toast) {
		// The cast requires the application object to be a RemoteControlApplication; any other
		// type throws ClassCastException.
		final RemoteControlApplication app = (RemoteControlApplication)ctx.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View toastView = inflater.inflate(R.layout.default_t_message, null);

		ImageView iconView = (ImageView)toastView.findViewById(R.id.imageView);
		iconView.setImageResource(app.getToastIconRes());

		TextView text = (TextView)toastView.findViewById(R.id.message);
		// The message is parsed as HTML, so tags such as <b> render and bare < or & characters are
		// interpreted as markup.
		text.setText(Html.fromHtml(message));

		if(toast != null) {
			toast.cancel();
		}

		toast = new Toast(ctx);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastView);
		toast.show();
		
		return toast;
	}
	
	public static void showDialog(Activity ctx, String message) {
		showDialog(ctx, null, message);
	}

	public static void showDialog(Activity ctx, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		if(title != null) {
			builder.setTitle(title);
		}
		
		builder.setMessage(Html.fromHtml(message));
		// With a null listener, the OK button only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		
		AlertDialog d = builder.create();
		// Showing a dialog for a finishing activity can fail with a window token error, so the
		// dialog is dropped silently in that case.
		if(!ctx.isFinishing())
			d.show();
	}
}
