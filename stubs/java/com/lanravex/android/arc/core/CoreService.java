/*
 * Stand-in for the core module / controller package, the host program that captures the screen
 * and injects input during a session. The app creates it; it reports started, stopped and its
 * version, and keeps the rotation, capture size and pen area the app hands it. It captures and
 * injects nothing.
 */
package com.lanravex.android.arc.core;

import android.graphics.Rect;

public class CoreService {

    /** Told when the core stops, so the session ends with it. */
    public interface Listener {
        void onCoreStopped();
    }

    public static final int VERSION = 1;

    private final Listener listener;
    private volatile boolean running;
    private int rotation = -1;
    private int width;
    private int height;
    private boolean penVisible;
    private Rect penArea;

    public CoreService(Listener listener) {
        this.listener = listener;
    }

    /**
     * A virtual display for a new session: refused (false) while a session already runs on the
     * core.
     */
    public synchronized boolean prepareVirtualDisplay() {
        return !running;
    }

    public synchronized void start() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /** Stops capture and input; the listener is told once. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        listener.onCoreStopped();
    }

    public int getCoreVersion() {
        return running ? VERSION : 0;
    }

    public synchronized void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public synchronized void setCaptureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The screen area where the pen must not draw (a dialog's buttons), or none. */
    public synchronized void setPenArea(boolean visible, Rect area) {
        this.penVisible = visible;
        this.penArea = area;
    }
}
