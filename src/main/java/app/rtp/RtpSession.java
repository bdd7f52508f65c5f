/*
 * Wraps one UDP socket for RTP. The constructor binds the socket and resolves the remote host
 * once. sendRtpPacket serialises each packet and sends it to that fixed address. A ReceiverThread
 * started by startReceiving reads the same socket and notifies the shared listener list until
 * shutdown closes it.
 */
package app.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One RTP session: a UDP socket bound to a local address and port, the remote address packets go
 * to, and the listeners that ReceiverThread tells of incoming packets and socket errors.
 */
public class RtpSession {

	/**
	 * Copy-on-write, so the receiver thread can iterate the list while addRtpListener adds to it
	 * from another thread without a ConcurrentModificationException.
	 */
	final List<RtpListener> listeners = new CopyOnWriteArrayList<RtpListener>();

	private final DatagramSocket socket;
	private final InetAddress remoteAddress;
	private final int remotePort;

	public RtpSession(InetAddress localAddress, int localPort, String remoteHost, int remotePort)
			throws SocketException, UnknownHostException {
		this.socket = new DatagramSocket(localPort, localAddress);
		// Resolved only here, so every packet goes to the address found at construction. A host
		// that cannot be resolved makes the constructor throw UnknownHostException.
		this.remoteAddress = InetAddress.getByName(remoteHost);
		this.remotePort = remotePort;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void addRtpListener(RtpListener listener) {
		listeners.add(listener);
	}

	/** Starts the thread that reads this session's socket until it is closed. */
	public void startReceiving() {
		new ReceiverThread(this).start();
	}

	public void sendRtpPacket(RtpPacket packet) throws IOException {
		byte[] data = packet.toBytes();
		socket.send(new DatagramPacket(data, data.length, remoteAddress, remotePort));
	}

	/** Closes the socket; a running ReceiverThread reports it as a socket error and ends. */
	public void shutdown() {
		socket.close();
	}
}
