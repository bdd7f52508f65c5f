package com.lanravex.android.arc.relay;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.rtp.RtpPacket;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.SessionTestSupport;
import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.service.DrawView;
import com.lanravex.android.arc.service.OverlayLayout;
import com.lanravex.android.arc.stub.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Future;

/** The media parts of a session driven by the viewer through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    private RemoteControlApplication app;
    private RelayStandIn relay;
    private RelayStandIn.ViewerSession viewer;

    @Before
    public void setUp() throws Exception {
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        app.chatSuppressed = true;
        relay = new RelayStandIn();
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    /**
     * Fills viewer; it stays null until this runs, so every test calls it before any viewer
     * command.
     */
    private void startSession() throws Exception {
        viewer = SessionTestSupport.startSession(app, relay);
    }

    /**
     * Returns the views added through the app's WindowManager, read from Robolectric's shadow,
     * which is where DrawView and OverlayLayout show up as windows.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void mediaStreamShowsDialogAndSendsRtpUntilViewerCloses() throws Exception {
        startSession();
        // Clears dialogs left over from session start, so getLatestAlertDialog can only return the
        // one this stream opens.
        ShadowAlertDialog.reset();
        Future<Socket> media = viewer.openMedia((byte) 1);
        // Waiting with until keeps the main looper running while the stream opens, so the get()
        // that follows returns at once.
        until(media::isDone);
        Socket socket = media.get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.media_audio_title), shadowOf(dialog).getTitle().toString());

        DataInputStream in = new DataInputStream(socket.getInputStream());
        int previous = -1;
        for (int i = 0; i < 3; i++) {
            // Each RTP packet comes framed by an unsigned 16-bit big-endian length, which
            // readUnsignedShort reads before readFully takes exactly that many bytes.
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            RtpPacket packet = new RtpPacket(bytes, bytes.length);
            // The top two bits of the first byte carry the RTP version, which must be 2.
            assertEquals(2, bytes[0] >>> 6 & 3);
            assertEquals(97, packet.getPayloadType());
            assertTrue(packet.getPayloadLength() > 0);
            // Consecutive packets must count up by one modulo 65536, so 65535 followed by 0 also
            // passes: (65535 + 1) & 0xFFFF is 0.
            if (previous >= 0) assertEquals((previous + 1) & 0xFFFF, packet.getSequenceNumber());
            previous = packet.getSequenceNumber();
        }
        // Closing the socket from the viewer's side ends the stream, and the dialog must then
        // close without any tap.
        socket.close();
        until(() -> !dialog.isShowing());

        // an input type other than audio (1) or voice (2): a dialog without texts, and the stream
        ShadowAlertDialog.reset();
        // For this type only the dialog's appearing and closing are checked; the stream is closed
        // unread.
        Future<Socket> other = viewer.openMedia((byte) 3);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        other.get().close();
        until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void processListReturnsTableOfThisApp() throws Exception {
        startSession();
        viewer.processList(104);
        RelayStandIn.Command reply = viewer.next();
        assertNotNull(reply);
        assertEquals(PacketCodec.PROCESS_LIST, reply.command);
        // The split patterns escape $ and ^ because both are regex metacharacters; rows are
        // separated by $ and fields by ^.
        String[] rows = reply.text().split("\\$");
        String[] first = rows[0].split("\\^");
        assertEquals(app.getPackageName(), first[1]);
        assertEquals("1", first[2]);
    }

    /**
     * Native graphics mode makes Canvas draw real pixels, so getPixel reads what the view actually
     * painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void penDrawsStrokesAndShapesAndEraseClears() throws Exception {
        startSession();
        viewer.pen(1, 4, 0x0000FF, 0);
        until(() -> drawView() != null);
        DrawView view = drawView();
        // Lays the view out by hand at 200 by 200, so the touches and the pixel checks fall inside
        // it.
        view.layout(0, 0, 200, 200);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0);
        view.dispatchTouchEvent(down);
        down.recycle(); // the event stays the dispatcher's, which recycles it
        // Resets the invalidation flag after the down event, so the check below sees only the
        // invalidation caused by the move.
        shadowOf(view).clearWasInvalidated();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertTrue(shadowOf(view).wasInvalidated()); // the stroke in progress is shown
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 100, 0));
        // A finished stroke lands in the view's private backing bitmap; the horizontal line from
        // (20,100) to (180,100) crosses (100,100).
        Bitmap drawn = bitmapOf(view);
        assertEquals(0xFFFF0000, drawn.getPixel(100, 100));

        // This pen command clears the backing bitmap, as the wait for a transparent pixel at
        // (100,100) shows.
        viewer.pen(3, 4, 0x0000FF, 1);
        until(() -> bitmapOf(view).getPixel(100, 100) == 0);
        // a rectangle runs from the down point and leaves no path behind
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 180, 0));
        // Draws the whole view into a fresh bitmap, so the check covers what is shown rather than
        // only the backing bitmap.
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // (20,100) lies on the rectangle's left edge, which starts at the down x of 20 and spans y
        // 40 to 180; (0,0) lies outside and stays transparent.
        assertEquals(0xFFFF0000, shown.getPixel(20, 100));
        assertEquals(0, shown.getPixel(0, 0));

        // All-zero pen arguments remove the DrawView window, and the wait ends once it is gone.
        viewer.pen(0, 0, 0, 0);
        until(() -> drawView() == null);
    }

    private DrawView drawView() {
        for (View v : windows()) {
            if (v instanceof DrawView) return (DrawView) v;
        }
        return null;
    }

    /**
     * Reads the private field named bitmap by reflection, so renaming that field breaks these
     * tests.
     */
    private static Bitmap bitmapOf(DrawView view) {
        return org.robolectric.util.ReflectionHelpers.getField(view, "bitmap");
    }

    @Test
    public void overlayShownWhileSessionRuns() throws Exception {
        // Overlay permission is granted before the session starts, because the assertion below
        // runs straight after startSession without waiting.
        ShadowSettings.setCanDrawOverlays(true);
        startSession();
        assertTrue(windows().stream().anyMatch(v -> v instanceof OverlayLayout));

        viewer.disconnect();
        // Waits for the app to mark the session ended before checking that the overlay window was
        // removed.
        until(() -> !app.remoteControlRunning);
        assertFalse(windows().stream().anyMatch(v -> v instanceof OverlayLayout));
    }
}
