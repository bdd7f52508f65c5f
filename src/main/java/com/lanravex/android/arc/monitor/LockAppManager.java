/*
 * Polls usage events on the main thread once a second while started. Each check queries the events
 * since the previous check, takes the last app moved to the front, and sends the user home unless
 * that app is allowed. start and stop switch a running flag that the repeating task reads.
 */
package com.lanravex.android.arc.monitor;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.lanravex.android.arc.util.PermissionChecker;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;

/**
 * The application lock of a locked session: while it runs, an app that comes to the front and is
 * not in the otherwise list (nor this app or the home screen) is sent home. The foreground app is
 * read from the usage events, so it needs usage access.
 */
public class LockAppManager {

	private static final Logger LOG = Logger.getLogger(LockAppManager.class);

	static final long CHECK_INTERVAL_MILLIS = 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced on each setOtherwiseList call. With invalid JSON, the set keeps only the entries
	 * added before the error, possibly none.
	 */
	private final Set<String> otherwiseList = new HashSet<String>();
	private boolean running;
	private long lastCheckMillis;

	private final Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			if (running) {
				check();
				handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
			}
		}
	};

	public LockAppManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The packages the user may use during the session, as the JSON array of the start reply. */
	public void setOtherwiseList(String json) {
		otherwiseList.clear();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				otherwiseList.add(array.getString(i));
			}
		} catch (JSONException e) {
			LOG.debug("lockAppOtherwiseList: " + json, e);
		}
	}

	public void start() {
		if (running) return;
		running = true;
		// The first query window starts one interval back, so the first check sees the last second
		// of events rather than the app's whole history.
		lastCheckMillis = System.currentTimeMillis() - CHECK_INTERVAL_MILLIS;
		handler.post(checkTask);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(checkTask);
	}

	/** Sends the app moved to the front since the last check home when it is not allowed. */
	void check() {
		if (!PermissionChecker.hasUsageAccess(context)) {
			// Returns before lastCheckMillis moves. Once access is granted, the next query
			// therefore covers the whole time since the last real check.
			LOG.warn("no usage access, application lock not enforced");
			return;
		}
		long now = System.currentTimeMillis();
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		UsageEvents events = usm.queryEvents(lastCheckMillis, now);
		// Moving the window start to now means the next query begins where this one ended, so no
		// event is judged twice.
		lastCheckMillis = now;
		String foreground = null;
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				// A later foreground event replaces an earlier one, so only the last app moved to
				// the front within the window is judged.
				foreground = event.getPackageName();
			}
		}
		if (foreground == null || otherwiseList.contains(foreground)
				|| foreground.equals(context.getPackageName()) || foreground.equals(homePackage())) {
			return;
		}
		LOG.debug("locked application in front: " + foreground);
		HomeRedirector.goHome(context);
	}

	private String homePackage() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(home, 0);
		return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
	}
}
