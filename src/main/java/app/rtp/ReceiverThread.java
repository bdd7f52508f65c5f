/*
 * Background loop that reads UDP datagrams from an RtpSession's socket, parses each one into an
 * RtpPacket, and hands only packets with a newer sequence number to the session's listeners as
 * PacketEvents. A SocketException or other IOException ends the loop and is reported once to every
 * listener. The socket is closed on every exit path. Listeners are called on this thread, so a
 * slow listener delays the next receive.
 */
package app.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class ReceiverThread extends Thread {

	// Socket read timeout in milliseconds. Default is zero, or no timeout.
	private static int soTimeout = 0;

	// Datagram socket for receiving RTP packets.
	private DatagramSocket socket = null;

	// Reference to the RtpSession that will notify the registered listeners.
	private RtpSession session = null;

	/**
	 * Jitter measurement specific variables. The highest sequence number seen
	 * so far in received RTP data packets, -1 before the first. Sequence numbers are 16 bits and
	 * wrap, so a packet is newer when it is less than half the range ahead.
	 */
	private int highestSequence = -1;

	// Arrival time of the previous and last RTP packet in milliseconds.
	private long lastArrival = 0;
	private long previousArrival = 0;

	
	/**
	 * Constructs a Runnable for handling all incoming UDP packets. Uses
	 * composition to get a reference to the underlying socket and a reference
	 * to the RtpSession so it can notify all the registered listeners of
	 * important events.
	 * 
	 * @param session the session whose socket is read and whose listeners are notified
	 */
	public ReceiverThread(RtpSession session) {
		
		this.session = session;
		this.socket = session.getSocket();
	}


	/**
	 * Defines the work Runnable for this Thread. Receives RTP packets and
	 * notifies listeners.
	 */
	@Override
	public void run() {

		try {
			
			// Zero makes receive block with no limit, so the loop ends only on a socket or I/O
			// error, for example when another thread closes the socket.
			socket.setSoTimeout(soTimeout);

			// Allocate receive buffer.
			byte[] receiveBuffer = new byte[2060];
			// One buffer and one DatagramPacket are reused for every receive, and getLength gives
			// each datagram's size; datagrams longer than 2060 bytes are truncated.
			DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);

			// Read an endless loop of incoming UDP packets.
			for (;;) {

				socket.receive(packet);

				previousArrival = lastArrival;
				lastArrival = System.currentTimeMillis();
				if( previousArrival > 0) {
					long currentDiff = lastArrival - previousArrival;
				}

				byte[] data = packet.getData();
				int length = packet.getLength();
				// Datagrams shorter than the 12-byte fixed header are dropped, because the
				// RtpPacket constructor would read past their end.
				if (length < 12)
					continue;
				RtpPacket rtpPacket = new RtpPacket(data, length);
				int seqNum = rtpPacket.getSequenceNumber();

				// The cast to short handles 16-bit wraparound. With highest 65535 and a new 2, the
				// difference -65533 becomes 3 as a short, so the packet is accepted; duplicates
				// give 0 and older packets give a negative value, and both are dropped.
				if (highestSequence < 0 || (short) (seqNum - highestSequence) > 0) {
					
					highestSequence = seqNum;
					PacketEvent event = new PacketEvent(session, rtpPacket, "Received RTP packet");
				
					for (RtpListener l : session.listeners) {
						l.onPacket(event);
					}
				}
			}
		} catch (SocketException ex) {
		
			SocketErrorEvent event = new SocketErrorEvent(this.session, ex);
			for (RtpListener l : session.listeners) {
				l.onSocketError(event);
			}

		} catch (IOException ex) {
			
			IoErrorEvent event = new IoErrorEvent(session, ex);
			for (RtpListener l : session.listeners) {
				l.onIoError(event);
			}
			
		} finally {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

	}
}
