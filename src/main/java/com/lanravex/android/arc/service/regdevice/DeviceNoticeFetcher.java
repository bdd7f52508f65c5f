/*
 * Reads the saved notice seq, sends one "notices" request through RegDeviceTask.request and turns
 * each listed notice with a higher seq into a notification. Any failure, from the network or from
 * a missing JSON key, is logged and ends the run, so notices after a bad entry are not posted.
 */
package com.lanravex.android.arc.service.regdevice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lanravex.android.arc.NotificationControlActivity;
import com.lanravex.android.arc.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the notices newer than the saved seq from the registered-device server and posts one
 * notification each; tapping it opens NotificationControlActivity type 6 with the notice as "data".
 */
public class DeviceNoticeFetcher extends RegDeviceTask {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(DeviceNoticeFetcher.class);

	public DeviceNoticeFetcher(Context context) {
		super(context);
	}

	@Override
	public void execute(Bundle args) {
		long seq = DeviceRegistry.getNoticeSeq(context);
		try {
			JSONObject reply = request(new JSONObject().put("cmd", "notices").put("seq", seq));
			if (!reply.getString("result").equals("success")) {
				LOG.warn("notices refused >> " + reply);
				return;
			}
			JSONArray list = reply.getJSONArray("list");
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			for (int i = 0; i < list.length(); i++) {
				JSONObject notice = list.getJSONObject(i);
				// Notices at or below the saved seq are skipped even when the server lists them.
				if (notice.getLong("seq") <= seq) continue;

				Intent intent = new Intent(context, NotificationControlActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", 6);
				intent.putExtra("data", notice.toString());
				// The seq, cut to an int, serves as both the pending intent's request code and the
				// notification id, so each notice keeps its own extras under FLAG_UPDATE_CURRENT,
				// and posting the same seq again replaces its notification rather than adding one.
				int id = (int) notice.getLong("seq");
				PendingIntent pending = PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// The "notice" tag keeps these ids apart from the app's other notifications with
				// the same number, such as the foreground one with id 1.
				manager.notify("notice", id, new NotificationCompat.Builder(context, RegDeviceService.createChannel(context))
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(context.getString(R.string.board_notice))
						.setContentText(notice.getString("title"))
						.setContentIntent(pending)
						.setAutoCancel(true).build());
			}
		} catch (Exception e) {
			LOG.error("notices failed", e);
		}
	}
}
