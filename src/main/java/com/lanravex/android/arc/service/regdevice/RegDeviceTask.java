/*
 * Base for one-shot jobs: each request opens a fresh socket to the configured server, writes one
 * JSON line and reads one JSON line back.
 */
package com.lanravex.android.arc.service.regdevice;

import android.content.Context;
import android.os.Bundle;

import com.lanravex.android.arc.RemoteControlApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One job RegDeviceIntentService runs against the registered-device server. */
public abstract class RegDeviceTask {

	protected final Context context;

	protected RegDeviceTask(Context context) {
		this.context = context;
	}

	public abstract void execute(Bundle args);

	/** Sends one request line with the device's id and token and returns the server's reply line. */
	protected JSONObject request(JSONObject request) throws Exception {
		RegDeviceServer server = ((RemoteControlApplication) context.getApplicationContext()).getConfig()
				.getRegDeviceServer(context);
		// The id and token are added to the caller's object itself, overwriting any such keys;
		// org.json drops a key whose value is null, so a device without a saved token sends no
		// token key.
		request.put("deviceId", DeviceRegistry.getRegistDeviceId(context))
				.put("token", DeviceRegistry.getDeviceToken(context));
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(server.host, server.port), 10000);
			// The reply must start within 30 s or the read throws SocketTimeoutException; the
			// socket is closed on every path.
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			if (line == null) throw new java.io.EOFException("no reply");
			return new JSONObject(line);
		}
	}
}
