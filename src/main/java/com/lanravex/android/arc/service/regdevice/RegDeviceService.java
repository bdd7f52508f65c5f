/*
 * Runs as a foreground service holding one Connection thread at a time. onStartCommand replaces
 * the thread when it is missing, has ended or a re-login is asked for, and it stops the service
 * when the device is not registered. The thread reconnects 5 s after a loss, saves the server
 * address after each accepted login and hands each notice message to RegDeviceIntentService.
 * Stopping through the "remove" extra or the finish broadcast clears the saved address, and
 * onDestroy closes the thread.
 */
package com.lanravex.android.arc.service.regdevice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.util.PrefsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps a registered device logged in to the registered-device server (one JSON object per line:
 * "login" with the device id and token; the server answers it and sends "notice" when notices are
 * available, which starts RegDeviceIntentService). Extras: "reLogin" logs in again, "remove" stops
 * and forgets the last server address; so does the local ACTION_PRIVATE_FINISH broadcast.
 */
public class RegDeviceService extends Service {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(RegDeviceService.class);

	static final String ACTION_PREFIX = "com.lanravex.android.arc.service.regdevic.";
	static final String CHANNEL_ID = "regdevice";

	private Connection connection;
	private BroadcastReceiver finishReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(1, new NotificationCompat.Builder(this, createChannel(this))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).build());
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				remove();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
				new IntentFilter(ACTION_PREFIX + "ACTION_PRIVATE_FINISH"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("remove", false)) {
			remove();
			return START_NOT_STICKY;
		}
		if (!DeviceRegistry.isRegistered(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// A thread that has ended, for instance after a refused login, is replaced by a fresh one
		// on the next start command.
		if (connection == null || !connection.isAlive() || (intent != null && intent.getBooleanExtra("reLogin", false))) {
			if (connection != null) connection.close();
			connection = new Connection();
			connection.start();
		}
		// START_STICKY lets the system restart the service after a kill with a null intent, which
		// the null checks above allow for.
		return START_STICKY;
	}

	private void remove() {
		PrefsHelper.putDefaultPref(this, "lastRegDeviceHostAndPort", null);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (connection != null) connection.close();
		connection = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static String createChannel(Context context) {
		// Channels exist only from API 26, and creating the same id again adds no second channel;
		// the id is returned on every version so the builders can take it.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return CHANNEL_ID;
	}

	/** Connects, logs in and reads the server's messages; connects again 5 s after a loss. */
	private class Connection extends Thread {
		private volatile boolean running = true;
		private volatile Socket socket;

		@Override
		public void run() {
			while (running) {
				// Read again on every attempt, so a changed server setting is used on the next
				// reconnect.
				RegDeviceServer server = ((RemoteControlApplication) getApplicationContext()).getConfig()
						.getRegDeviceServer(RegDeviceService.this);
				try (Socket s = new Socket()) {
					// Published before the running check, so a close racing with this line either
					// stops the loop here or closes this socket, which aborts the connect or read.
					socket = s;
					if (!running) break;
					s.connect(new InetSocketAddress(server.host, server.port), 10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					JSONObject login = new JSONObject().put("cmd", "login")
							.put("deviceId", DeviceRegistry.getRegistDeviceId(RegDeviceService.this))
							.put("token", DeviceRegistry.getDeviceToken(RegDeviceService.this));
					out.write((login + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					// No read timeout is set, so readLine waits until the server sends a line or
					// the socket is closed; close closes the socket because interrupt alone does
					// not end a blocking socket read.
					for (String line; running && (line = in.readLine()) != null; ) {
						JSONObject message = new JSONObject(line);
						String cmd = message.getString("cmd");
						if (cmd.equals("login")) {
							if (!message.getString("result").equals("success")) {
								LOG.error("login refused >> " + message);
								// A refused login stops the loop without a retry; the thread then
								// ends, and only a later start command makes a new one.
								running = false;
								break;
							}
							PrefsHelper.putDefaultPref(RegDeviceService.this, "lastRegDeviceHostAndPort",
									server.host + ":" + server.port);
						} else if (cmd.equals("notice")) {
							Intent intent = new Intent(RegDeviceService.this, RegDeviceIntentService.class);
							intent.setAction(ACTION_PREFIX + (message.optBoolean("private")
									? "ACTION_PRIVATE_SERVICE_AVAILABLE" : "ACTION_SERVICE_AVAILABLE"));
							startService(intent);
						}
					}
				} catch (Exception e) {
					// Connect failures, malformed lines and missing keys all end this attempt the
					// same way.
					LOG.debug("connection to " + server.host + ":" + server.port + " ended", e);
				}
				try {
					// Skipped once close has run; the interrupt from close also cuts a sleep short
					// and ends the loop.
					if (running) Thread.sleep(5000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		void close() {
			running = false;
			interrupt();
			try {
				if (socket != null) socket.close();
			} catch (Exception e) {
				LOG.debug("", e);
			}
		}
	}
}
