/*
 * Holds the two streams of one TCP connection; RtpStreamer writes its length-prefixed packets to
 * output.
 */
package com.lanravex.android.arc.stream;

import java.io.InputStream;
import java.io.OutputStream;

/** The TCP streams a media stream travels over. */
public class TcpManager {

	/** One connection's streams; MediaStreamSession hands over its relay socket's streams. */
	public static class Connection {
		public InputStream input;
		public OutputStream output;
	}
}
