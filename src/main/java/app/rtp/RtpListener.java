/*
 * Callbacks invoked on the receiver thread for packets, socket errors and I/O errors.
 */
package app.rtp;

public interface RtpListener {
	public void onPacket(PacketEvent event);
	public void onSocketError(SocketErrorEvent event);
	public void onIoError(IoErrorEvent event);
}
