/*
 * Drives an RtpStreamer on one background thread: start, then step while running is set, then
 * release on that same thread however the loop ends.
 */
package com.lanravex.android.arc.stream;

import org.apache.log4j.Logger;

/** Runs an RtpStreamer on its own thread until stopped or until its connection fails. */
public class StreamPlayer {

	private static final Logger LOG = Logger.getLogger(StreamPlayer.class);

	private final RtpStreamer streamer;
	private volatile boolean running;
	private Thread thread;

	public StreamPlayer(RtpStreamer streamer) {
		this.streamer = streamer;
	}

	public synchronized void startPlayback() {
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					streamer.start();
					while (running) {
						streamer.step();
					}
				} catch (Exception e) {
					LOG.debug("stream ended", e);
				} finally {
					// Cleared here too, so isRunning turns false after a failure as well as after
					// stop.
					running = false;
					streamer.release();
				}
			}
		}, "StreamPlayer");
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		// Only sets the flag; the thread ends after its current step returns.
		running = false;
	}
}
