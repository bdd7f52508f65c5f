package com.lanravex.android.arc.monitor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;

import com.lanravex.android.arc.RemoteControlApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockAppManagerTest {

    @Test
    public void appOutsideTheListIsSentHomeAndOneInsideIsLeft() {
        RemoteControlApplication app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // usage access as PermissionChecker reads it: some recorded usage
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.mail").setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 100).build());
        usage.addEvent("com.example.game", now - 500, UsageEvents.Event.MOVE_TO_FOREGROUND);

        app.lockAppManager.setOtherwiseList("[\"com.example.mail\"]");
        app.lockAppManager.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory("android.intent.category.HOME"));

        usage.addEvent("com.example.mail", now + 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LockAppManager.CHECK_INTERVAL_MILLIS));
        assertNull(shadowOf(app).getNextStartedActivity());
        app.lockAppManager.stop();
    }
}
