package com.lanravex.android.arc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanravex.android.arc.stub.RelayStandIn;

import java.util.function.BooleanSupplier;

/** Starts a session through startControl against the relay stand-in; waits on the main looper. */
public final class SessionTestSupport {

    public static final String SESSION_ID = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

    private SessionTestSupport() {
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RelayStandIn.ViewerSession startSession(RemoteControlApplication app, RelayStandIn relay) throws Exception {
        relay.waitFor(SESSION_ID);
        app.getConfig().setCoreKey(relay.host());
        app.getConfig().setScreenMode(relay.port());
        app.startControl(SESSION_ID);
        RelayStandIn.ViewerSession viewer = relay.awaitSession(SESSION_ID);
        assertNotNull(viewer);
        waitUntil(() -> app.remoteControlRunning);
        return viewer;
    }

    /** The next activity the app started for cls, skipping others. */
    public static Intent nextStarted(RemoteControlApplication app, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (cls == null || i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
