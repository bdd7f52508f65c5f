/*
 * Applies the orientation from the intent and shows a layout for "duration" milliseconds. It then
 * goes home through HomeRedirector if "redirectHome" is set, and finishes.
 */
package com.lanravex.android.arc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lanravex.android.arc.monitor.HomeRedirector;

public class FixOrientationActivity extends Activity {
	RemoteControlApplication app;

	@Override
	public void onBackPressed() {
	}

	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (RemoteControlApplication) getApplicationContext();
		if (app.getConfig().isSecureScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// -1 means no orientation was passed, and the current one is kept.
		final int orientation = getIntent().getIntExtra("orientation", -1);
		final boolean redirectHome = getIntent().getBooleanExtra("redirectHome", false);
		final int duration = getIntent().getIntExtra("duration", 0);

		if (orientation != -1) {
			setRequestedOrientation(orientation);
		}

		setContentView(R.layout.remote_control_connected);

		// A missing duration is 0, so the runnable runs as soon as the main looper reaches it,
		// after onCreate returns.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (redirectHome) {
					HomeRedirector.goHome(FixOrientationActivity.this);
				}
				finish();
			}
		}, duration);
	}
}
