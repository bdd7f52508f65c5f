package com.lanravex.android.arc.util;

/**
 * Process-wide setup for screens that the session opens directly (not through the start screen).
 * The logging library the app uses is the stand-in that hands on to android.util.Log, which needs
 * no configuration, so there is nothing left to set up.
 */
public class AppBootstrap {

	public static void init() {
	}
}
