/*
 * Runs one relay TCP connection per thread: start lists it in the service's relayConnections and
 * launches run, which connects, hands the open streams to the subclass's runSession and closes on
 * every path. Closing the socket also ends a read that is blocked on the session thread. A
 * subclass may block its thread on a file agreement, which the static pendingAgreements map links
 * to the answer arriving through onAgreementResult.
 */
package com.lanravex.android.arc.relay;

import android.content.Intent;
import android.os.SystemClock;

import com.lanravex.android.arc.FileAgreementActivity;
import com.lanravex.android.arc.RemoteControlApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection to the relay, run on its own thread: connect, runSession, close. The session's
 * control connection and the file and media connections it opens extend it.
 */
public abstract class RelayConnection implements Runnable {

	/** Where the relay listens. */
	public static class ConnectionConfig {
		public final String host;
		public final int port;
		/** Connect and read timeout in milliseconds. */
		public final int timeout;

		public ConnectionConfig(String host, int port, int timeout) {
			this.host = host;
			this.port = port;
			this.timeout = timeout;
		}
	}

	/** The relay classes' logger. */
	protected static class RelayLog {
		private final org.apache.log4j.Logger logger;

		RelayLog(Class<?> cls) {
			logger = org.apache.log4j.Logger.getLogger(cls);
		}

		public void debug(Object message) {
			logger.debug(message);
		}

		public void error(Object message, Throwable t) {
			logger.error(message, t);
		}
	}

	static final int BUFFER_SIZE = 64 * 1024;

	/** The user has this long to answer a file agreement. */
	static final long AGREEMENT_WAIT_MILLIS = 15000;

	/**
	 * Static so that onAgreementResult, which has no connection at hand, can find the waiting
	 * queue by hashCode; a new request with the same hashCode replaces the queue already stored
	 * under it.
	 */
	private static final Map<Integer, BlockingQueue<Integer>> pendingAgreements = new ConcurrentHashMap<>();

	protected final RelayLog log = new RelayLog(getClass());

	protected final RemoteControlApplication service;
	protected final RelayConnection controller;
	protected final String connectId;
	/** The dashed GUID this connection registers with. */
	protected final String guid;
	protected final ConnectionConfig config;

	protected Socket socket;
	protected DataInputStream input;
	protected OutputStream output;
	/** Write buffer, see loadWriteBuffer. */
	protected ByteBuffer buffer;
	protected final byte[] readBuffer = new byte[BUFFER_SIZE];

	private volatile boolean closed;

	public RelayConnection(RemoteControlApplication service, RelayConnection controller, String connectId,
			ConnectionConfig config) {
		this.service = service;
		this.controller = controller;
		this.connectId = connectId;
		this.guid = connectId;
		this.config = config;
	}

	/** Runs the connection on a thread of its own. */
	public void start() {
		// Added before the thread starts, so the connection is listed while it is still
		// connecting; close takes it out again.
		service.relayConnections.add(this);
		new Thread(this, getClass().getSimpleName() + "-" + connectId).start();
	}

	@Override
	public void run() {
		try {
			socket = new Socket();
			// The same timeout bounds the connect and, through setSoTimeout, every later read, so
			// a silent relay makes a read throw instead of blocking forever.
			socket.connect(new InetSocketAddress(config.host, config.port), config.timeout);
			socket.setSoTimeout(config.timeout);
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = socket.getOutputStream();
		} catch (IOException e) {
			log.error("connect " + config.host + ":" + config.port, e);
			// close runs before onConnectFailed, so the subclass already sees isClosed as true and
			// the connection gone from the service list.
			close();
			onConnectFailed();
			return;
		}
		try {
			runSession();
		} finally {
			close();
		}
	}

	/** Called on this connection's thread when the relay cannot be reached. */
	protected void onConnectFailed() {
	}

	protected abstract void runSession();

	/** An empty write buffer; callers fill the payload, then the header, then write it out. */
	protected void loadWriteBuffer() {
		// The buffer is made on first use and then reused; on reuse every byte is zeroed and
		// position and limit are reset, so bytes a caller leaves unwritten read as 0.
		if (buffer == null) {
			buffer = ByteBuffer.allocate(BUFFER_SIZE);
		} else {
			Arrays.fill(buffer.array(), (byte) 0);
			buffer.clear();
		}
	}

	protected void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		service.relayConnections.remove(this);
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Shows FileAgreementActivity (4 receive, 5 send, 7 rename) and waits for the answer that comes
	 * back through uiHandler message 3, broadcasting the time waited each second for its countdown.
	 * No answer within 15 seconds counts as refused.
	 */
	protected boolean requestFileAgreement(int hashCode, int type, String fileName) {
		// One slot: onAgreementResult offers without blocking, and a second answer for the same
		// request is dropped.
		BlockingQueue<Integer> answer = new ArrayBlockingQueue<>(1);
		pendingAgreements.put(hashCode, answer);
		try {
			Intent intent = new Intent(service, FileAgreementActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fileAgreementType", type);
			intent.putExtra("hashCode", hashCode);
			intent.putExtra("filePath", fileName);
			service.startActivity(intent);

			long start = SystemClock.elapsedRealtime();
			for (;;) {
				long waited = SystemClock.elapsedRealtime() - start;
				Intent status = new Intent("com.lanravex.android.arc.ACTION_FILE_AGREEMENT_WAIT_STATUS");
				status.setPackage(service.getPackageName());
				status.putExtra("processingTime", waited);
				service.sendBroadcast(status);
				// Checked after the broadcast, so the countdown also gets the final time. Example:
				// after a poll that waited from 14,500 to 15,000 ms, the loop broadcasts about
				// 15,000 and returns false.
				if (waited >= AGREEMENT_WAIT_MILLIS) {
					log.debug("file agreement timed out: " + fileName);
					return false;
				}
				// Waits at most one second, or less near the end, so a status broadcast goes out
				// about once a second; an answer ends the wait at once.
				Integer result = answer.poll(Math.min(1000, AGREEMENT_WAIT_MILLIS - waited), TimeUnit.MILLISECONDS);
				if (result != null) {
					// Only 1 counts as accepted; 2 or any other value is a refusal.
					return result == 1;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			// Removed on every exit, so a late answer finds no queue and is ignored.
			pendingAgreements.remove(hashCode);
		}
	}

	/** uiHandler message 3: {type, hashCode, 1 accepted / 2 refused} from FileAgreementActivity. */
	public static void onAgreementResult(Integer[] answer) {
		// answer[1] is the hashCode and answer[2] the result; when no request is waiting, the
		// answer is dropped.
		BlockingQueue<Integer> queue = pendingAgreements.get(answer[1]);
		if (queue != null) {
			queue.offer(answer[2]);
		}
	}
}
