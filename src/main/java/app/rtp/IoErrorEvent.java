/*
 * Event that passes an I/O failure's message to RtpListener.onIoError handlers.
 */
package app.rtp;

public class IoErrorEvent extends RtpEvent {

	private Throwable cause = null;
	public IoErrorEvent(RtpSession session, final Throwable cause) {
		super(session, cause.getMessage());
	}
}
