/*
 * Robolectric tests run a whole remote-control session of RemoteControlApplication against a
 * RelayStandIn and end it in a different way each time: viewer disconnect, forceShutdown, a broken
 * connection followed by the notification's close action, or a relay that refuses the start. Each
 * test then checks the broadcasts, started activities and notifications that follow. The app and
 * relay fields are rebuilt before every test and shut down after it, so no session outlives a
 * test. Checks use until because the session's state changes are only observed some time after
 * startControl returns.
 */
package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.SessionTestSupport.startSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.relay.ControlConnection;
import com.lanravex.android.arc.stub.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    RemoteControlApplication app;
    RelayStandIn relay;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application is the app itself, so the tests read its public session
        // fields directly.
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        relay = new RelayStandIn();
    }

    @After
    public void tearDown() {
        // This runs even when the test already ended the session; forceShutdownEndsRunningSession
        // shows a second call with nothing running does not fail.
        app.forceShutdown();
        relay.stop();
    }

    /**
     * Collects the actions of every broadcast sent so far in the test, in order. Nothing is
     * dropped unless clearBroadcastIntents is called, so contains also matches broadcasts from
     * earlier steps.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /**
     * Returns the content intent of the first posted notification whose "type" extra equals type,
     * or null when none matches. Tests use null to prove that a notification was removed. A
     * notification without the extra reads as 0.
     */
    private Intent notificationIntent(int type) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (i.getIntExtra("type", 0) == type) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void sessionConnectsAndEndsOnViewerDisconnect() throws Exception {
        RelayStandIn.ViewerSession viewer = startSession(app, relay);

        assertEquals(ControlConnection.STATE_CONNECTED, app.connection.getState());
        assertTrue(app.coreService.isRunning());
        assertTrue(app.sessionStartMillis > 0);
        // A connect sends both of these action names, and both are expected.
        assertTrue(broadcasts().contains("com.lanravex.android.arc.REMOTE_CONTROL_CONNECTED"));
        assertTrue(broadcasts().contains("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED"));
        // ChatActivity is the first activity started for the session.
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notificationIntent(3) != null);

        viewer.disconnect();
        // Tear-down finishes after disconnect returns, so the test polls until the running flag
        // clears.
        until(() -> !app.remoteControlRunning);

        assertNull(app.connection);
        assertNull(app.coreService);
        assertTrue(app.sessionEndMillis >= app.sessionStartMillis);
        assertTrue(broadcasts().contains("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_DISCONNECTED"));
        // The activity started after ChatActivity carries closed=true.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("closed", false));
        // The type 2 notification opens NotificationControlActivity and carries the session's
        // exact start and end times.
        Intent useTime = notificationIntent(2);
        assertEquals(NotificationControlActivity.class.getName(), useTime.getComponent().getClassName());
        assertEquals(app.sessionStartMillis, useTime.getLongExtra("startTimeMillis", 0));
        assertEquals(app.sessionEndMillis, useTime.getLongExtra("endTimeMillis", 0));
        assertNull(notificationIntent(3));
        // The relay side must see the session end as well.
        until(viewer::isEnded);
    }

    @Test
    public void firstBlockTapBlocksAndViewerDisconnectEndsTheAudioStream() throws Exception {
        // A copy-on-write list, because the source provider may add to it on another thread while
        // until reads it.
        List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
        // Records every AudioRecord the app creates and gives it a source that keeps the
        // interface's default methods.
        ShadowAudioRecord.setSourceProvider(r -> { recorders.add(r); return new ShadowAudioRecord.AudioRecordSource() { }; });
        RelayStandIn.ViewerSession viewer = startSession(app, relay);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, SessionTestSupport.nextStarted(app, ChatActivity.class)).setup().get();
        // The scBtn tap starts DirectScreenBlockUnblockActivity, and the positive button of its
        // dialog confirms the block.
        chat.findViewById(R.id.scBtn).performClick();
        Robolectric.buildActivity(DirectScreenBlockUnblockActivity.class, SessionTestSupport.nextStarted(app, DirectScreenBlockUnblockActivity.class)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the block, the status reads 4 and the next command the relay gets is SCREEN_BLOCK.
        assertEquals(4, app.getScreenStatus());
        assertEquals(PacketCodec.SCREEN_BLOCK, viewer.next().command);

        Socket media = viewer.openMedia((byte) 1).get();
        until(() -> !recorders.isEmpty());
        DataInputStream in = new DataInputStream(media.getInputStream());
        // Reads one whole frame: an unsigned 16-bit length, then that many bytes.
        in.readFully(new byte[in.readUnsignedShort()]);
        viewer.disconnect();
        // Ending the session releases the recorder, leaving it in STATE_UNINITIALIZED, and
        // dismisses the block dialog.
        until(() -> recorders.get(0).getState() == AudioRecord.STATE_UNINITIALIZED && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // what was sent before the end, then the end of the stream
        for (media.setSoTimeout(5000); in.read() >= 0; ) { }
        // The source provider is static, so it is cleared before later tests create recorders.
        ShadowAudioRecord.clearSource();

        startSession(app, relay);
        // A fresh session reports 3 rather than the 4 left by the block.
        assertEquals(3, app.getScreenStatus());
    }

    @Test
    public void forceShutdownEndsRunningSession() throws Exception {
        RelayStandIn.ViewerSession viewer = startSession(app, relay);

        app.forceShutdown();
        // Runs the work forceShutdown posted to the main looper before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(app.remoteControlRunning);
        assertNull(app.coreService);
        assertTrue(broadcasts().contains("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_DISCONNECTED"));
        until(viewer::isEnded);
        // nothing running: no failure
        app.forceShutdown();
    }

    @Test
    public void lostConnectionReconnectsAndCloseConfirmEndsSession() throws Exception {
        RelayStandIn.ViewerSession viewer = startSession(app, relay);
        // Cleared so that the later CONNECTED check can only match a broadcast sent after the
        // reconnection.
        shadowOf(app).clearBroadcastIntents();

        // the connection breaks without a disconnect: reconnecting notice, then the same session again
        viewer.close();
        // one main-looper task at a time, since the reconnection may follow at once
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The second lambda runs between polls. It advances the looper by a single task so that
        // the type 5 notice can be seen before a quick reconnection removes it.
        until(() -> notificationIntent(5) != null, () -> { if (!looper.isIdle()) looper.runOneTask(); });
        // The relay receives a new session under the same SESSION_ID.
        RelayStandIn.ViewerSession again = relay.awaitSession(SessionTestSupport.SESSION_ID);
        until(() -> notificationIntent(5) == null);
        assertTrue(app.remoteControlRunning);
        assertTrue(broadcasts().contains("com.lanravex.android.arc.ACTION_REMOTE_CONTROL_CONNECTED"));

        // the running-session notification's close action: type 4, whose Yes ends the session
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running-session notification is posted under id 3.
        Notification running = shadowOf(nm).getNotification(3);
        Intent close = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        assertEquals(4, close.getIntExtra("type", 0));
        // Launching NotificationControlActivity with the close intent shows the confirm dialog.
        Robolectric.buildActivity(NotificationControlActivity.class, close).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !app.remoteControlRunning);
        until(again::isEnded);
        // The end of the session posts the type 2 notification, as on a viewer disconnect.
        assertTrue(notificationIntent(2) != null);
    }

    @Test
    public void refusedConnectionSendsFailedBroadcast() throws Exception {
        // the relay waits for no such session
        app.getConfig().setRelayHost(relay.host());
        // Unlike startSession, this never calls waitFor, so the start fails.
        app.getConfig().setRelayPort(relay.port());
        app.startControl(SessionTestSupport.SESSION_ID);
        until(() -> broadcasts().contains("com.lanravex.android.arc.ACTION_START_REMOTE_CONTROL_FAILED"));
        assertFalse(app.remoteControlRunning);
        // The failed start leaves no connection behind.
        assertNull(app.connection);
    }
}
