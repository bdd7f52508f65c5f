/*
 * init is kept as a call point for such screens and does nothing, so calling it repeatedly has no
 * effect.
 */
package com.lanravex.android.arc.util;

/**
 * Process-wide setup for screens that the session opens directly (not through the start screen).
 * log4j configures itself from log4j.properties on the class path, so there is nothing left to set
 * up.
 */
public class AppBootstrap {

	public static void init() {
	}
}
