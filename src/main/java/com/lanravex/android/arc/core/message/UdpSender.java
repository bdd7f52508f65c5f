/*
 * Runs each query on a new thread with its own short-lived socket, sending to the loopback address
 * at the current port. The callback is always called exactly once, on that thread, with the
 * trimmed reply, or with null after any failure or timeout.
 */
package com.lanravex.android.arc.core.message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Asks the external core, which listens for UDP on this device, a one-line question ("ISRUNNING")
 * on a background thread and hands its answer ("RUNNING" while a session runs) to the callback;
 * null when it does not answer in time.
 */
public class UdpSender {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(UdpSender.class);

	public interface ResponseCallback {
		void onResponse(String response);
	}

	/** The external core's UDP port on this device. */
	public static volatile int port = 7799;

	static final int TIMEOUT_MILLIS = 2000;

	public static void sendWithCallback(final String message, final ResponseCallback callback) {
		new Thread("UdpSender") {
			@Override
			public void run() {
				String response = null;
				try (DatagramSocket socket = new DatagramSocket()) {
					// Limits the wait for a reply to TIMEOUT_MILLIS. When no answer arrives,
					// receive throws, and the callback gets null.
					socket.setSoTimeout(TIMEOUT_MILLIS);
					byte[] data = message.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
					// Any reply longer than 256 bytes is cut to that length.
					byte[] buffer = new byte[256];
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					socket.receive(reply);
					response = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
				} catch (Exception e) {
					logger.debug("no answer from the core: " + e);
				}
				callback.onResponse(response);
			}
		}.start();
	}
}
