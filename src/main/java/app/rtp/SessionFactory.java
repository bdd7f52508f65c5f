/*
 * Binds every session it creates to one local address, fixed at construction as either the host's
 * local address or a resolved given name. createSession pairs that address with a local port and a
 * remote endpoint.
 */
package app.rtp;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SessionFactory {
	private InetAddress address = null;
	public SessionFactory() throws UnknownHostException {
		address = InetAddress.getLocalHost();
	}
	public SessionFactory(String localIpAddress) throws UnknownHostException {
		this.address = InetAddress.getByName(localIpAddress);
	}
	public RtpSession createSession(int localPort, String remoteHost, int remotePort) throws SocketException, UnknownHostException {
		return new RtpSession(address, localPort, remoteHost, remotePort);
	}
}
