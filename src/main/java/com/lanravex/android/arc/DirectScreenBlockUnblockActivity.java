/*
 * Shows a dialog whose title, message and image depend on the intent's boolean "on" extra.
 * Confirming it flips the application's screen status between 3 and 4 and broadcasts the new
 * value. onCreate and onNewIntent both go through showBlockDialog, which first dismisses any
 * dialog still showing, so a repeated request replaces the old dialog instead of stacking a second
 * one. Each of the dialog's three listeners hides the pen and finishes the activity. While the
 * dialog is up, the negative button's on-screen rectangle is handed to the application.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravex.android.arc.util.AppBootstrap;

public class DirectScreenBlockUnblockActivity extends Activity {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectScreenBlockUnblockActivity.class);
	/**
	 * Set in onCreate before showBlockDialog first runs; every listener reads and writes screen
	 * and pen state through it.
	 */
	RemoteControlApplication app;

	AlertDialog dialog;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (RemoteControlApplication) getApplicationContext();
		if (app.getConfig().isSecureScreen()) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
			// configuration asks for it.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		}
		AppBootstrap.init();
		showBlockDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps the dialog from outliving the destroyed activity's window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without setIntent, getIntent in showBlockDialog would still return the first intent and
		// show its "on" value.
		setIntent(intent);

		showBlockDialog();
	}

	private void showBlockDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// With no core service the application is shut down and the activity closes without
		// showing any dialog.
		if (app.coreService == null) {
			app.forceShutdown();
			finish();
			return;
		}

		// A missing extra reads as false and selects the release texts and unblock image.
		boolean blockOn = getIntent().getBooleanExtra("on", false);
		logger.debug("blockOn:" + blockOn);

		String title;
		String message;
		int image;

		if (blockOn) {
			title = getString(R.string.remote_control_block);
			message = getString(R.string.remote_control_block_msg);
			image = R.drawable.image_screen_block;
		} else {
			title = getString(R.string.remote_control_block_release);
			message =
				getString(R.string.remote_control_block_release_msg);
			image = R.drawable.image_screen_unblock;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
			this, R.style.AppTheme));
		builder.setTitle(title);

		View content = LayoutInflater.from(this).inflate(
			R.layout.dialog_basic_image_text, null);
		ImageView titleImageView = (ImageView) content
			.findViewById(R.id.imageView);
		TextView textView = (TextView) content.findViewById(R.id.textView);

		titleImageView.setImageResource(image);
		textView.setText(Html.fromHtml(message));

		builder.setView(content);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// toggle between screen status 3 and 4
				if (app.screenStatus == 3) {
					app.setScreenStatus(4);
					app.sendScreenStatusBroadcast(4);
				} else if (app.screenStatus == 4) {
					app.setScreenStatus(3);
					app.sendScreenStatusBroadcast(3);
				}
				app.setPenVisible(false);
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.setPenVisible(false);
				logger.debug("1 isAgreementWaitFlag:" + app.isPenVisible() +
					" agreementWaitComponentRect:" + app.getVisibleRect());
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				app.setPenVisible(false);
				finish();
			}
		});

		dialog = builder.create();

		// If the activity is already finishing, no dialog is shown and the layout listener below
		// is never attached.
		if (!isFinishing()) {
			dialog.show();

			// getButton returns the button only after show() has built the dialog.
			final Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			// report the negative button's screen bounds to the application
			button.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						logger.debug("onGlobalLayout !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						// getLocationOnScreen fills the top-left x and y. A 200x96 button at (100,
						// 800) gives Rect(100, 800, 300, 896).
						int[] location = new int[2];
						button.getLocationOnScreen(location);
						Rect rect =
							new Rect(location[0], location[1], location[0]
								+ button.getWidth(), location[1] + button.getHeight());

						app.updatePenVisibility(true, rect);
					}
				});
		}
	}
}
