package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The start: getMobileBinary.do decides between the main screen, the update and the message dialog. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Rule
    public final SessionTestSupport.Web server = new SessionTestSupport.Web();
    final RemoteControlApplication app = (RemoteControlApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cleared before each test so a cache filled by an earlier test does not carry over.
        SessionTestSupport.resetFileProviderCache();
    }

    private InitActivity start() {
        return Robolectric.buildActivity(InitActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static Intent waitForStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The result goes through a one-element array because a lambda may only capture
        // effectively final locals; the main looper's runToEndOfTasks is passed to until together
        // with the condition.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, shadowOf(Looper.getMainLooper())::runToEndOfTasks);
        return next[0];
    }

    static AlertDialog waitForDialog() throws InterruptedException {
        // The newest dialog must be an AlertDialog that is still showing, so a dialog that was
        // created and then dismissed does not count.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
                shadowOf(Looper.getMainLooper())::runToEndOfTasks);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startReachesTheMainScreenThroughTheWebServer() throws Exception {
        InitActivity activity = start();

        Intent next = waitForStarted(activity);
        assertEquals(UserAcceptNumActivity.class.getName(), next.getComponent().getClassName());
        WebStandIn.Request request = server.web.last("/external/getMobileBinary.do");
        // The request must carry the platform name and the model Robolectric reports.
        assertEquals("android", request.param("os"));
        assertEquals(Build.MODEL, request.param("deviceModel"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerAppVersionDownloadsAndInstallsTheUpdate() throws Exception {
        byte[] apk = "apk-bytes".getBytes();
        server.web.binaries.mainVersionCode = 101;
        server.web.binaries.files.put("public/arc_main.apk", apk);
        InitActivity activity = start();

        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.update_main_apk), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = waitForStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File installed = new File(ModuleLoader.getAppDataPath(app), "arc_main.apk");
        // The downloaded file must hold exactly the served bytes, and installedMonitorMainPackage
        // must be set once the install intent is sent.
        assertArrayEquals(apk, Files.readAllBytes(installed.toPath()));
        assertTrue(PrefsHelper.getDefaultPrefs(app).getBoolean("installedMonitorMainPackage", false));
    }

    @Test
    public void refusalShowsTheMessageDialogWithSettings() throws Exception {
        server.web.binaries.unsupportedModels.add(Build.MODEL);
        InitActivity activity = start();

        AlertDialog dialog = waitForDialog();
        // The refusal message is formatted with an empty string as its argument.
        assertEquals(String.format(app.getString(R.string.not_support_manufacturers), ""),
                shadowOf(dialog).getMessage().toString());
        // The neutral button leads to the settings screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(SettingsActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }
}
