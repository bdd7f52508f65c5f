/*
 * Polls a condition every 20 ms, running a step before each check, and fails the test with "timed
 * out" if ten seconds pass.
 */
package com.lanravex.android.arc.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads while running the main looper's due messages. */
public final class Waits {

    private Waits() {
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, shadowOf(Looper.getMainLooper())::idle);
        // One more idle runs messages that were posted in response to the state change the
        // condition just saw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs step, a share of the main looper's work, until the condition holds after it (10 s at most). */
    public static void until(BooleanSupplier condition, Runnable step) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            step.run();
            if (condition.getAsBoolean()) return;
            // The condition is always checked at least once, even when the step itself takes past
            // the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
