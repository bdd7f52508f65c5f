/*
 * Host and port pair that the login connection and each RegDeviceTask request connect to.
 */
package com.lanravex.android.arc.service.regdevice;

/** Address of the registered-device server. */
public class RegDeviceServer {

	public final String host;
	public final int port;

	public RegDeviceServer(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
