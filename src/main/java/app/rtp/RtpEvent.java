/*
 * Base event that uses an RtpSession as its source and returns its message from toString.
 */
package app.rtp;

import java.util.EventObject;

public abstract class RtpEvent extends EventObject {

	private String message = "";
	public RtpEvent(RtpSession session ,String message)
	{
		super(session);
		this.message = message;
	}
	@Override
	public String toString()
	{
		return this.message;
	}

}
