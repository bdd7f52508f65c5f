/*
 * Covers three media screens: the block dialog that changes the app's screen status and broadcasts
 * it, FixOrientationActivity's timed hold, and BasePixel's base size and width lookup. The helpers
 * build the block activity with an on extra, answer its dialog, and read the status from the
 * newest matching broadcast.
 */
package com.lanravex.android.arc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.lanravex.android.arc.core.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen block, orientation hold and the capture size rules. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private final RemoteControlApplication app = (RemoteControlApplication) RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper after the click so work posted by the button handler, such as the
     * status broadcast, has run before the caller checks.
     */
    private Activity answerBlockDialog(boolean on, int button) {
        Activity activity = Robolectric.buildActivity(DirectScreenBlockUnblockActivity.class,
                new Intent(app, DirectScreenBlockUnblockActivity.class).putExtra("on", on)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int lastStatusBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts backwards so the newest status wins; -1 means no status broadcast
        // was sent.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if ("com.lanravex.android.arc.ACTION_CHANGE_SCREEN_STATUS".equals(intents.get(i).getAction()))
                return intents.get(i).getIntExtra("status", -1);
        }
        return -1;
    }

    @Test
    public void screenBlockThenReleaseThroughTheActivity() {
        // A core service with a no-op runnable is enough for the block dialog to show; the status
        // starts at 3.
        app.coreService = new CoreService(() -> { });
        app.screenStatus = 3;
        assertTrue(answerBlockDialog(true, DialogInterface.BUTTON_POSITIVE).isFinishing());
        // Blocking moves the status from 3 to 4 and broadcasts the same value; releasing brings it
        // back to 3.
        assertEquals(4, app.getScreenStatus());
        assertEquals(4, lastStatusBroadcast());

        answerBlockDialog(false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, app.getScreenStatus());
        assertEquals(3, lastStatusBroadcast());

        // No leaves the status as it is
        assertTrue(answerBlockDialog(true, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertEquals(3, app.getScreenStatus());

        // without a core service the screen closes at once
        app.coreService = null;
        // Reset so that an alert from the earlier steps is not mistaken for one shown now.
        ShadowAlertDialog.reset();
        assertTrue(Robolectric.buildActivity(DirectScreenBlockUnblockActivity.class).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fixOrientationHoldsForDurationThenGoesHome() {
        Intent intent = new Intent(app, FixOrientationActivity.class).putExtra("duration", 500)
                .putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).putExtra("redirectHome", true);
        Activity activity = Robolectric.buildActivity(FixOrientationActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // At 400 ms the hold is still running; the further 100 ms reaches the 500 ms duration,
        // when the activity finishes and starts the home intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    public void baseSizeAndSizeForWidth() throws Exception {
        SessionTestSupport.addAvcEncoder();
        // The qualifiers give a 360 by 780 dp portrait screen at xxhdpi, density 3, so 1080 by
        // 2340 pixels; from that the base size must come out as 449 by 974.
        BasePixel base = new BasePixel(app).computeBaseSize();
        assertEquals(449, base.getBaseMetrics().widthPixels);
        assertEquals(974, base.getBaseMetrics().heightPixels);

        // sizeList is a private static, so it is swapped through reflection and restored in
        // finally to keep later tests on the built list.
        Field field = BasePixel.class.getDeclaredField("sizeList");
        field.setAccessible(true);
        Object built = field.get(null);
        try {
            field.set(null, new ArrayList<>(Arrays.asList(new BasePixel.Size(1080, 2340),
                    new BasePixel.Size(900, 1950), new BasePixel.Size(720, 1560))));
            // With widths 1080, 900 and 720, a request of 2000 gives 1080 and 1000 gives 900
            // rather than the nearer 1080, so the pick is the largest width not above the request;
            // 500 is below all of them and gives the smallest, 720.
            assertEquals(1080, base.findSizeForWidth(2000).width);
            assertEquals(720, base.findSizeForWidth(500).width);
            assertEquals(900, base.findSizeForWidth(1000).width);
            // An empty list yields null.
            field.set(null, new ArrayList<BasePixel.Size>());
            assertNull(base.findSizeForWidth(800));
        } finally {
            field.set(null, built);
        }
    }
}
