/*
 * Runs one relay control session. runSession registers the session id, marks the connection
 * connected and then loops, reading long-header packets and dispatching them until the viewer
 * sends DISCONNECT or a read fails. Outgoing commands go through a single-thread executor, so
 * writes from different callers never interleave. On the way out, the socket is always closed and
 * the service is told whether the connection was lost.
 */
package com.lanravex.android.arc.relay;

import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.core.message.PacketCodec.LongHeader;
import com.lanravex.android.arc.core.message.PacketCodec.ShortHeader;
import com.lanravex.android.arc.monitor.ProcessMonitor;
import com.lanravex.android.arc.service.DrawView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The session's control connection: registers with the session id (0xF0), then reads the viewer's
 * commands until the viewer disconnects or the connection ends, and carries the device's commands
 * to the viewer. File and media commands open their own relay connections.
 */
public class ControlConnection extends RelayConnection {

	public static final int STATE_CLOSED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/** Length of the dashed connect id at the start of file and media commands. */
	private static final int CONNECT_ID_LENGTH = 36;

	/** True for the connection that replaces a lost one. */
	public final boolean reconnect;

	/**
	 * Starts as CONNECTING so that getState does not report a new connection as closed before
	 * runSession has tried to register. It is volatile because other threads read it.
	 */
	private volatile int state = STATE_CONNECTING;
	private volatile boolean viewerDisconnected;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	public ControlConnection(RemoteControlApplication service, String sessionId, ConnectionConfig config,
			boolean reconnect) {
		super(service, null, sessionId, config);
		this.reconnect = reconnect;
	}

	/** A connection that registers the same session again after this one was lost. */
	public ControlConnection reconnection() {
		return new ControlConnection(service, guid, config, true);
	}

	/** STATE_CLOSED, STATE_CONNECTING or STATE_CONNECTED. */
	public int getState() {
		return state;
	}

	@Override
	protected void onConnectFailed() {
		state = STATE_CLOSED;
		service.onControlFailed(this);
	}

	@Override
	protected void runSession() {
		try {
			// A refused or failed registration calls onControlFailed and returns without reaching
			// the read loop or onControlClosed.
			register();
		} catch (IOException e) {
			log.error("registration failed", e);
			state = STATE_CLOSED;
			service.onControlFailed(this);
			return;
		}
		state = STATE_CONNECTED;
		service.onControlConnected(this);
		try {
			while (!viewerDisconnected) {
				input.readFully(readBuffer, 0, PacketCodec.LONG_HEADER_SIZE);
				LongHeader header = PacketCodec.parseLongHeader(readBuffer);
				byte[] payload = new byte[header.size];
				input.readFully(payload);
				log.debug("viewer command " + header);
				handleCommand(header.command, payload);
			}
		} catch (Exception e) {
			if (!isClosed())
				log.error("control connection ended", e);
		} finally {
			// lost: neither the viewer's disconnect nor this side's close ended it
			boolean lost = !viewerDisconnected && !isClosed();
			state = STATE_CLOSED;
			super.close();
			service.onControlClosed(this, lost);
		}
	}

	private void register() throws IOException {
		loadWriteBuffer();
		// Upper-casing the 36-character GUID and dropping its dashes leaves the 32 hex characters
		// that reorderBytes then rearranges.
		byte[] uid = guid.toUpperCase().replaceAll("-", "").getBytes();
		// Leaves the first 10 bytes free for the short header, which is written afterwards once
		// the payload end is known.
		buffer.position(PacketCodec.SHORT_HEADER_SIZE);
		buffer.put(PacketCodec.reorderBytes(uid));
		int pos = buffer.position();
		byte[] bytes = buffer.array();
		PacketCodec.writeCommand(buffer, bytes, pos, PacketCodec.REGISTER_CONTROL);
		output.write(bytes, 0, pos);

		input.readFully(readBuffer, 0, PacketCodec.SHORT_HEADER_SIZE);
		ShortHeader header = PacketCodec.parseShortHeader(readBuffer);
		input.readFully(readBuffer, PacketCodec.SHORT_HEADER_SIZE, header.size);
		// An empty reply, or any result byte other than 0, counts as a refusal.
		if (header.size < 1 || readBuffer[PacketCodec.SHORT_HEADER_SIZE] != PacketCodec.RESULT_OK) {
			throw new IOException("session " + guid + " refused by the relay");
		}
		// commands may come at any time from here on
		socket.setSoTimeout(0);
	}

	private void handleCommand(int command, byte[] payload) {
		switch (command) {
		case PacketCodec.CHAT:
			service.onChatReceived(new String(payload, StandardCharsets.UTF_8));
			break;
		case PacketCodec.FILE_RECEIVE:
			new FileReceiver(service, this, connectIdOf(payload), subConnectionConfig(), pathOf(payload)).start();
			break;
		case PacketCodec.FILE_SEND:
			new FileSender(service, this, connectIdOf(payload), subConnectionConfig(), pathOf(payload)).start();
			break;
		case PacketCodec.MEDIA:
			openMediaSession(connectIdOf(payload));
			break;
		case PacketCodec.SCREEN_BLOCK:
			// A first byte of 1 maps to screen status 4, and any other value maps to 3. The same
			// value is passed to the service and sent out as a broadcast.
			int status = payload[0] == 1 ? 4 : 3;
			service.setScreenStatus(status);
			service.sendScreenStatusBroadcast(status);
			break;
		case PacketCodec.PEN:
			// Reads four big-endian ints in order: pen type, line width, color and erase. A
			// payload shorter than 16 bytes throws, which ends the read loop.
			ByteBuffer bb = ByteBuffer.wrap(payload);
			DrawView.PenConfig pen = new DrawView.PenConfig();
			pen.penType = bb.getInt();
			pen.lineWidth = bb.getInt();
			pen.color = bb.getInt();
			pen.erase = bb.getInt();
			showPen(pen);
			break;
		case PacketCodec.PROCESS_LIST:
			sendProcessList(ByteBuffer.wrap(payload).getInt());
			break;
		case PacketCodec.DISCONNECT:
			// No reply is sent. The loop exits after this packet, and the finally block treats the
			// end as not lost.
			viewerDisconnected = true;
			break;
		default:
			log.debug("unknown viewer command 0x" + Integer.toHexString(command));
			break;
		}
	}

	/** The viewer's media command: a MediaStreamSession on its own relay connection. */
	protected void openMediaSession(String connectId) {
		new MediaStreamSession(service, this, connectId, subConnectionConfig()).start();
	}

	/** The viewer's pen command: DrawView shown over the screen with this PenConfig. */
	protected void showPen(final DrawView.PenConfig pen) {
		service.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				service.showPen(pen);
			}
		});
	}

	/** The viewer's process list command: the process table sent back. */
	protected void sendProcessList(int sortBy) {
		String table = (String) new ProcessMonitor(service).getProcessTable(sortBy).getResult();
		sendCommand(PacketCodec.PROCESS_LIST, table.getBytes(StandardCharsets.UTF_8));
	}

	private static String connectIdOf(byte[] payload) {
		// The connect id is the first 36 bytes of the payload, read as ASCII. A shorter payload
		// throws and ends the read loop.
		return new String(payload, 0, CONNECT_ID_LENGTH, StandardCharsets.US_ASCII);
	}

	private static String pathOf(byte[] payload) {
		return new String(payload, CONNECT_ID_LENGTH, payload.length - CONNECT_ID_LENGTH, StandardCharsets.UTF_8);
	}

	/** File and media connections go to the same relay, with a read timeout. */
	public ConnectionConfig subConnectionConfig() {
		return new ConnectionConfig(config.host, config.port, 30000);
	}

	/**
	 * A command to the viewer; false when it could not be sent. The write runs on a sender thread,
	 * so the main thread may call it.
	 */
	public boolean sendCommand(int command, byte[] payload) {
		// Refuses before registration completes and after the session ends, so nothing is written
		// to an unregistered or closed socket.
		if (state != STATE_CONNECTED)
			return false;
		final byte[] bytes = new byte[PacketCodec.LONG_HEADER_SIZE + payload.length];
		System.arraycopy(payload, 0, bytes, PacketCodec.LONG_HEADER_SIZE, payload.length);
		// The payload is copied in first, then the header is written over bytes 0 to 16. With a
		// 5-byte payload the array is 21 bytes long and the size field reads 5.
		PacketCodec.writeHeader(null, bytes, bytes.length, command);
		try {
			return sender.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws IOException {
					output.write(bytes);
					output.flush();
					return true;
				}
			}).get(config.timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			log.error("send 0x" + Integer.toHexString(command), e);
			return false;
		}
	}

	@Override
	public void close() {
		super.close();
		// Shuts the sender down after the socket is closed, so later sendCommand calls return
		// false.
		sender.shutdown();
	}
}
