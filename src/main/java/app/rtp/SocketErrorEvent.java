/*
 * Event that passes a socket failure's message to RtpListener.onSocketError handlers.
 */
package app.rtp;

public class SocketErrorEvent extends RtpEvent {

	public SocketErrorEvent(RtpSession session, Throwable cause) {
		super(session, cause.getMessage());
		
	}
}
