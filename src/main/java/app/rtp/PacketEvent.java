/*
 * Event that hands a parsed RtpPacket and a message to RtpListener.onPacket.
 */
package app.rtp;

public class PacketEvent extends RtpEvent {

	private RtpPacket packet = null;
	public PacketEvent(RtpSession session, RtpPacket packet, String message) {
		super(session, message);
		this.packet = packet;
	}
	
	public RtpPacket getPacket()
	{
		return this.packet;
	}
}
