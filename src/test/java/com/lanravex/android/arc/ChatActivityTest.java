package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.SessionTestSupport.nextStarted;
import static com.lanravex.android.arc.SessionTestSupport.startSession;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanravex.android.arc.core.message.PacketCodec;
import com.lanravex.android.arc.stub.RelayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    RemoteControlApplication app;
    RelayStandIn relay;
    RelayStandIn.ViewerSession viewer;
    ActivityController<ChatActivity> controller;
    ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        relay = new RelayStandIn();
        viewer = startSession(app, relay);
        // The activity is built from the intent the session actually fired, so it starts with the
        // same extras a live session gives it.
        controller = Robolectric.buildActivity(ChatActivity.class, nextStarted(app, ChatActivity.class)).setup();
        chat = controller.get();
    }

    @After
    public void tearDown() {
        app.forceShutdown();
        relay.stop();
    }

    private String entry(int position) {
        // Renders the row with no view to recycle and reads its message text, so the check sees
        // what the adapter would draw.
        View row = chat.listView.getAdapter().getView(position, null, chat.listView);
        return ((TextView) row.findViewById(R.id.messageText)).getText().toString();
    }

    private String lastEntry() {
        return entry(chat.listView.getAdapter().getCount() - 1);
    }

    private void send(String text) {
        chat.inputText.setText(text);
        chat.sendButton.performClick();
    }

    @Test
    public void chatBothWays() throws Exception {
        assertEquals(View.VISIBLE, chat.inputLayout.getVisibility());
        assertEquals(app.getString(R.string.start_remote_conotrol), lastEntry());

        // The blank message must not reach the viewer: the next command read is the real text, and
        // the list grows from one entry to two.
        send("   ");
        send("hello viewer");
        RelayStandIn.Command sent = viewer.next();
        assertEquals(PacketCodec.CHAT, sent.command);
        assertEquals("hello viewer", sent.text());
        assertEquals(2, chat.listView.getAdapter().getCount());
        assertEquals("hello viewer", lastEntry());

        viewer.chat("hello device");
        // An incoming chat makes the app start ChatActivity again, and that intent is handed to
        // the running screen as a new intent.
        Intent incoming = nextStarted(app, ChatActivity.class);
        controller.newIntent(incoming);
        assertEquals("hello device", lastEntry());
    }

    @Test
    public void longMultiByteInputIsCutToTheByteLimit() {
        chat.inputText.setText("가".repeat(600));
        // 341 three-byte characters fit in 1024 bytes
        assertEquals("가".repeat(341), chat.inputText.getText().toString());
    }

    @Test
    public void sessionEndShowsEndEntryAndDialogOnce() throws Exception {
        viewer.disconnect();
        until(() -> !app.remoteControlRunning);
        Intent closed = nextStarted(app, ChatActivity.class);
        // The closed intent is delivered twice to check that a repeat adds no second end entry and
        // no second dialog fragment.
        controller.newIntent(closed);
        controller.newIntent(closed);
        shadowOf(Looper.getMainLooper()).idle();

        int ends = 0;
        for (int i = 0; i < chat.listView.getAdapter().getCount(); i++) {
            if (entry(i).equals(app.getString(R.string.remote_control_closed_msg))) {
                ends++;
            }
        }
        assertEquals(1, ends);
        assertEquals(1, chat.getSupportFragmentManager().getFragments().size());
        assertEquals(View.INVISIBLE, chat.inputLayout.getVisibility());
    }
}
