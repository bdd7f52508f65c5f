/*
 * Robolectric tests of file transfer over a relay session. setUp starts a session between the
 * application and a RelayStandIn and keeps the viewer side, whose sendFile and fetchFile return
 * futures for the outcome. Each transfer opens FileAgreementActivity. answer finds that intent,
 * checks its type (4 when the viewer sends, 5 when it fetches) and its name, and presses a button.
 * transferLog finds the bean of a finished transfer in the posted notifications. tearDown shuts
 * down the session and the relay after every test.
 */
package com.lanravex.android.arc.relay;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.SessionTestSupport.nextStarted;
import static com.lanravex.android.arc.SessionTestSupport.resetFileProviderCache;
import static com.lanravex.android.arc.SessionTestSupport.startSession;
import static org.junit.Assert.assertArrayEquals;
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanravex.android.arc.FileAgreementActivity;
import com.lanravex.android.arc.NotificationControlActivity;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.common.FileTransferLogBean;
import com.lanravex.android.arc.stub.RelayStandIn;
import com.lanravex.android.arc.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    RemoteControlApplication app;
    RelayStandIn relay;
    RelayStandIn.ViewerSession viewer;
    File downloads;

    @Before
    public void setUp() throws Exception {
        resetFileProviderCache();
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        app.chatSuppressed = true;
        relay = new RelayStandIn();
        viewer = startSession(app, relay);
        // Files the viewer sends are expected to land in this public Downloads directory.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        app.forceShutdown();
        relay.stop();
    }

    /** Opens the agreement screen the transfer asked for and presses a button (or none). */
    private FileAgreementActivity answer(int expectedType, String name, int button) throws Exception {
        Intent intent = nextStarted(app, FileAgreementActivity.class);
        assertEquals(expectedType, intent.getIntExtra("fileAgreementType", 0));
        assertEquals(name, intent.getStringExtra("filePath"));
        FileAgreementActivity activity = Robolectric.buildActivity(FileAgreementActivity.class, intent).setup().get();
        // A button of 0 presses nothing, which leaves the request unanswered for the timeout case.
        if (button != 0) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private FileTransferLogBean transferLog() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            // Type 1 marks the transfer-log notification; returns null when none has been posted.
            if (i.getIntExtra("type", 0) == 1) {
                return i.getParcelableExtra("bean");
            }
        }
        return null;
    }

    @Test
    public void viewerFileLandsInDownloadsAndOpens() throws Exception {
        // 20000 bytes in a repeating i*7 pattern, so a lost or reordered chunk changes the
        // content.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        Future<Boolean> sent = viewer.sendFile("DesktopDir", "report.bin", content);
        answer(4, "report.bin", DialogInterface.BUTTON_POSITIVE);
        // The viewer's future is true once the device has accepted and taken the whole file.
        assertTrue(sent.get(10, TimeUnit.SECONDS));

        File saved = new File(downloads, "report.bin");
        // The log notification is the signal that the transfer finished, so it is awaited before
        // the content is compared.
        until(() -> transferLog() != null);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        // the transfer notification opens the saved file through the FileProvider
        FileTransferLogBean bean = transferLog();
        assertEquals(saved.getPath(), bean.getSavedFilePath());
        // as on a device, Downloads lies in external storage (the provider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        Intent notice = new Intent(app, NotificationControlActivity.class).putExtra("type", 1).putExtra("bean", bean);
        Robolectric.buildActivity(NotificationControlActivity.class, notice).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = nextStarted(app, null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Downloads/report.bin is reached through the provider's external root, which is why the
        // external storage directory was moved above.
        assertEquals("content://com.lanravex.android.arc.provider/external/Download/report.bin", view.getData().toString());
    }

    @Test
    public void fetchSendsWholeFileAndTellsOnlyOnceSent() throws Exception {
        File dir = app.getFilesDir();
        // A missing file: after acceptance the viewer receives zero bytes, and no log notification
        // is posted.
        Future<byte[]> missing = viewer.fetchFile(dir.getPath(), "missing.txt");
        answer(5, "missing.txt", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, missing.get(10, TimeUnit.SECONDS).length);
        // Idling first lets any pending notification post before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(transferLog());

        byte[] content = "device file contents".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "notes.txt").toPath(), content);
        // the high word of a size under 4 GB
        assertEquals(0, FileUtils.getFileInfo(new File(dir, "notes.txt")).sizeHigh);

        Future<byte[]> fetched = viewer.fetchFile(dir.getPath(), "notes.txt");
        answer(5, "notes.txt", DialogInterface.BUTTON_POSITIVE);

        // The whole file arrives and only then is a log notification expected.
        assertArrayEquals(content, fetched.get(10, TimeUnit.SECONDS));
        until(() -> transferLog() != null);
    }

    @Test
    public void refusedSilentOrOutsideWritesNothing() throws Exception {
        // refused
        Future<Boolean> refused = viewer.sendFile("DesktopDir", "no.txt", new byte[] { 1 });
        answer(4, "no.txt", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(refused.get(10, TimeUnit.SECONDS));
        assertFalse(new File(downloads, "no.txt").exists());

        // no answer within 15 seconds counts as refused
        Future<Boolean> silent = viewer.sendFile("DesktopDir", "late.txt", new byte[] { 1 });
        answer(4, "late.txt", 0);
        // Sixteen seconds is past the 15-second wait, so the transfer is expected to end as
        // refused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        assertFalse(silent.get(10, TimeUnit.SECONDS));
        assertFalse(new File(downloads, "late.txt").exists());

        // a name that resolves outside the directory is rejected
        File sub = new File(downloads, "sub");
        // ../escaped.txt inside DesktopDir/sub would resolve to Downloads/escaped.txt; the sub
        // directory may be created, but the escaped file must not be.
        Future<Boolean> outside = viewer.sendFile("DesktopDir/sub", "../escaped.txt", new byte[] { 1 });
        answer(4, "../escaped.txt", DialogInterface.BUTTON_POSITIVE);
        try {
            outside.get(10, TimeUnit.SECONDS);
        } catch (Exception closedEarly) {
            // the device may close before the bytes are written
        }
        // Waiting for sub shows the device got as far as the target directory before rejecting the
        // name.
        until(sub::exists);
        assertFalse(new File(downloads, "escaped.txt").exists());
        assertNull(transferLog());
    }

    @Test
    public void secondAgreementRequestRefusesTheOpenOne() throws Exception {
        List<Integer[]> answers = new ArrayList<>();
        // Replaces the handler the agreement screen posts its answers to, so each answer is
        // recorded as the Integer[] it carries.
        app.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add((Integer[]) msg.obj);
            }
        };
        Intent first = new Intent(app, FileAgreementActivity.class).putExtra("fileAgreementType", 4)
                .putExtra("hashCode", 11).putExtra("filePath", "a.txt");
        // The second request (type 5, hash 22) reaches the already open screen as a new intent.
        Robolectric.buildActivity(FileAgreementActivity.class, first).setup()
                .newIntent(new Intent(first).putExtra("fileAgreementType", 5).putExtra("hashCode", 22));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The open request 11 is answered with 2 when the second request arrives, and the positive
        // press answers 22 with 1.
        assertEquals(2, answers.size());
        assertArrayEquals(new Integer[] {4, 11, 2}, answers.get(0));
        assertArrayEquals(new Integer[] {5, 22, 1}, answers.get(1));
    }
}
