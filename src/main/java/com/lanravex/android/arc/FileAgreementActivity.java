/*
 * Asks the user to approve a request of agreement type 4, 5 or 7, read from the intent extras. The
 * answer goes to the application's UI handler as message 3 carrying the type, transfer hash code
 * and result, 1 for yes and 2 for no. A receiver registered in onCreate and unregistered in
 * onDestroy updates a countdown line while remainingTimeView is non-null. A new intent answers a
 * still-showing request with 2 before showing the next. The negative button's bounds are reported
 * to the application, and the pen is hidden on an answer, on destroy, or on leaving to the
 * launcher.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.lanravex.android.arc.util.ActivityUtils;

public class FileAgreementActivity extends Activity {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(FileAgreementActivity.class);

	RemoteControlApplication app;
	ActivityManager activityManager;
	BroadcastReceiver countdownReceiver;

	/**
	 * agreementType, transferHashCode and filePath describe the pending request; clearState resets
	 * them to 0 and null after each result.
	 */
	int agreementType;
	int transferHashCode;
	String filePath;

	TextView remainingTimeView;
	AlertDialog dialog;

	private void sendAgreementResult(final int agreementType,
			final int transferHashCode, int agreementResult) {
		// The message payload is an Integer array; approving type 5 with hash 42 sends {5, 42, 1}.
		Message message = app.uiHandler.obtainMessage(3);
		message.obj = new Integer[] { agreementType, transferHashCode, agreementResult };
		message.sendToTarget();
		// Clearing after sending keeps a later call from reporting the old request again.
		clearState();
	}

	private void clearState() {
		agreementType = 0;
		transferHashCode = 0;
		filePath = null;
	}

	private void showAgreementDialog() {
		// Fields are reread on every call, so a new intent replaces the pending request (onNewIntent
		// answers the replaced one first).
		agreementType = getIntent().getIntExtra("fileAgreementType", 0);
		transferHashCode = getIntent().getIntExtra("hashCode", 0);
		filePath = getIntent().getStringExtra("filePath");

		String title = null;
		String message = null;
		int image = 0;

		// Any other type, including 0 from a missing extra, closes the activity without a dialog
		// and without sending a result.
		switch (agreementType) {
		case 4:
			title = getString(R.string.file_receive);

			message =
				String.format(
					getString(R.string.file_agreement_upload_confirm_msg),
					filePath);
			image = R.drawable.image_file_transfer_receive;
			break;
		case 5:
			title = getString(R.string.file_send);
			message =
				String.format(getString(
					R.string.file_agreement_download_confirm_msg),
					filePath);
			image = R.drawable.image_file_transfer_send;
			break;
		case 7:
			title = getString(R.string.file_rename);
			message =
				String.format(
					getString(R.string.file_agreement_rename_confirm_msg),
					filePath);
			image = R.drawable.image_file_transfer_receive;
			break;
		default:
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
			this, R.style.AppTheme));

		// Back and outside touches cannot dismiss the dialog, so a shown request ends only through
		// a button, onNewIntent or destroy.
		builder.setCancelable(false);
		builder.setTitle(title);

		View content = LayoutInflater.from(this).inflate(
			R.layout.dialog_basic_image_text2, null);
		ImageView titleImageView = (ImageView) content
			.findViewById(R.id.imageView);
		TextView textView = (TextView) content.findViewById(R.id.textView);
		// This second text view is the one the countdown receiver writes into.
		remainingTimeView = (TextView) content.findViewById(R.id.textView2);

		titleImageView.setImageResource(image);
		textView.setText(Html.fromHtml(message));

		builder.setView(content);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nulled before answering so late countdown broadcasts stop writing to the closed
				// dialog.
				remainingTimeView = null;
				app.setPenVisible(false);
				sendAgreementResult(agreementType, transferHashCode, 1);
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				remainingTimeView = null;
				app.setPenVisible(false);
				sendAgreementResult(agreementType, transferHashCode, 2);
				finish();
			}
		});

		dialog = builder.create();
		if (!isFinishing()) {
			dialog.show();

			// getButton is only valid after show(), which is why this sits inside the isFinishing
			// check.
			final Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			button.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (RemoteControlApplication) getApplicationContext();
		if (app.getConfig().isSecureScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		}
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		countdownReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (remainingTimeView != null) {
					// A missing extra reads as 0, so the countdown shows 15.
					long processingTime =
						intent.getLongExtra("processingTime", 0L);

					// agreement wait time is 15 seconds
					int remainingTime = (int) ((15000L - processingTime) / 1000L);

					logger.debug("remainig time:" + remainingTime);

					if (remainingTime > 0) {
						String str =
							String.format(
								getString(R.string.agree_remaining_time),
								remainingTime, 15);
						remainingTimeView.setText(str);
					} else {
						remainingTimeView.setText(R.string.agree_remaining_time_over);
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanravex.android.arc.ACTION_FILE_AGREEMENT_WAIT_STATUS");
		registerReceiver(countdownReceiver, intentFilter);
		showAgreementDialog();
	}

	@Override
	public void onDestroy() {
		app.setPenVisible(false);
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(countdownReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The replaced request is refused (result 2) only if its dialog is still showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			sendAgreementResult(agreementType, transferHashCode, 2);
		}
		setIntent(intent);

		showAgreementDialog();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		// getRunningTasks(1) returns the frontmost task. The pen is hidden only if that task's top
		// activity belongs to a launcher package; switching to another app leaves it as is.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		String runningAppPackage = taskInfo.get(0).topActivity.getPackageName();
		if (ActivityUtils.isLauncherPackage(this, runningAppPackage)) {
			app.setPenVisible(false);
		}
	}
}
