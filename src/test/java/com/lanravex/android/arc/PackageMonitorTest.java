package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.AcceptTestSupport.installCoreModule;
import static com.lanravex.android.arc.InitActivityTest.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanravex.android.arc.core.CoreService;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Package monitors and the simple auto start and close. */
@RunWith(RobolectricTestRunner.class)
public class PackageMonitorTest {

    @Rule
    public final SessionTestSupport.Web server = new SessionTestSupport.Web();
    @Rule
    public final SessionTestSupport.CoreUdp core = new SessionTestSupport.CoreUdp();

    WebStandIn web;
    RemoteControlApplication app;

    @Before
    public void setUp() throws Exception {
        web = server.web;
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void replacedCoreModuleRestartsTheAppWithTheStoredNumber() throws Exception {
        // The monitor flag and a stored accept number make the replaced broadcast restart the auto
        // start screen with that number.
        PrefsHelper.putDefaultPref(app, "installedMonitorCorePackage", true);
        PrefsHelper.putDefaultPref(app, "restartSimpleAutoStartupAcceptNum", "123456");
        // The data URI must name the package ModuleLoader resolves, and setClass sends the
        // broadcast straight to the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + ModuleLoader.resolveModulePackage(app))).setClass(app, CorePackageMonitorReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleAutoStartUpControlActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("123456", restart.getStringExtra("acceptNum"));

        // the next start forgets the stored number
        Robolectric.buildActivity(InitActivity.class).create();
        assertFalse(PrefsHelper.getDefaultPrefs(app).contains("restartSimpleAutoStartupAcceptNum"));
    }

    @Test
    public void simpleAutoStartAsksForItsNumber() throws Exception {
        installCoreModule(app, "1.0");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
        web.licenseValid = true;
        web.accept.add("654321", "nspro", "Kim", "sess-6");

        SimpleAutoStartUpControlActivity auto = Robolectric.buildActivity(SimpleAutoStartUpControlActivity.class,
                new Intent().putExtra("acceptNum", "654321")).setup().get();
        // The auto start screen forwards to InitActivity; that intent is built into a real
        // activity, and the main screen it starts is built in turn.
        Intent init = shadowOf(auto).getNextStartedActivity();
        InitActivity initActivity = Robolectric.buildActivity(InitActivity.class, init).setup().get();
        Intent main = waitForStarted(initActivity);
        assertEquals(UserAcceptNumActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(UserAcceptNumActivity.class, main).setup();

        until(() -> web.last("/external/preProcRemoteStart.do") != null);
        assertEquals("654321", web.last("/external/getUserInfoByAcceptNum.do").param("acceptNum"));
        // looked up and claimed once
        assertEquals(2, web.requests.stream().filter(r -> r.path.matches("/external/(getUserInfoByAcceptNum|preProcRemoteStart).do")).count());
    }

    @Test
    public void simpleAutoCloseStopsTheRunningCore() {
        // CoreService takes a runnable; a no-op one is given and the service is started, so the
        // close has a running service to stop.
        app.coreService = new CoreService(() -> { });
        app.coreService.start();

        // Only create is run, so the stop and the finish must both happen during onCreate.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class,
                new Intent().putExtra("simpleAutoCloseUpControl", true)).create().get();

        assertFalse(app.coreService.isRunning());
        assertTrue(activity.isFinishing());
    }
}
