package com.lanravex.android.arc;

import static com.lanravex.android.arc.InitActivityTest.waitForDialog;
import static com.lanravex.android.arc.InitActivityTest.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.widget.TextView;

import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.ConnectionConfig;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/** The start's other routes: the server chooser and the Samsung routes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConfiguredApp.class)
public class InitActivityRoutesTest {

    WebStandIn web;
    RemoteControlApplication app;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn();
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        // The config is static on ConfiguredApp, so it is reset both here and in tearDown; if it
        // were left set, every later test would run with it.
        ConfiguredApp.config = null;
    }

    @After
    public void tearDown() {
        ConfiguredApp.config = null;
        web.stop();
    }

    @Test
    public void chosenServerIsStoredAndAsked() throws Exception {
        final int port = Integer.parseInt(web.url().substring(web.url().lastIndexOf(':') + 1));
        ConfiguredApp.config = new ArcConfig(app) {
            @Override
            public ConnectionConfig[] getWebServers(Context context) {
                try {
                    return ConnectionConfig.parse("[{webServer:{name:'Main',scheme:'https',host:'main.example',port:443},"
                            + "regDeviceServer:{host:'reg.example',port:9000}},"
                            + "{webServer:{name:'Local',scheme:'http',host:'127.0.0.1',port:" + port + "},"
                            + "regDeviceServer:{host:'127.0.0.1',port:9001}}]");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        // With two servers configured, building the activity must bring up a list dialog, which
        // waitForDialog waits for.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();

        AlertDialog chooser = waitForDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        android.view.View row = chooser.getListView().getAdapter().getView(0, null, chooser.getListView());
        assertEquals("Main", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        // The sub text is scheme and host only, so port 443 of the first entry does not appear in
        // it.
        assertEquals("https://main.example", ((TextView) row.findViewById(R.id.subText)).getText().toString());
        // Choosing the second entry must store its web address, port, registration server and SSL
        // flag, and the request to getMobileBinary.do shows the start went on through the chosen
        // server.
        shadowOf(chooser).clickOnItem(1);

        assertEquals(UserAcceptNumActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        SharedPreferences prefs = PrefsHelper.getDefaultPrefs(app);
        assertEquals(web.url(), prefs.getString("webServerHostAndPort", null));
        assertEquals(String.valueOf(port), prefs.getString("settingsWebServerPort", null));
        assertEquals("127.0.0.1:9001", prefs.getString("settingsRegDeviceServerHostAndPort", null));
        assertEquals(false, prefs.getBoolean("settingsWebServerSsl", true));
        assertNotNull(web.last("/external/getMobileBinary.do"));
    }

    @Test
    public void samsungDeviceWithoutTheMainPackageOffersItsInstall() throws Exception {
        PrefsHelper.putDefaultPref(app, "webServerHostAndPort", web.url());
        // The manufacturer string together with SDK level 23 selects the route that offers to
        // install the missing main package.
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            Robolectric.buildActivity(InitActivity.class).setup();

            AlertDialog dialog = waitForDialog();
            assertEquals(app.getString(R.string.install_or_update_samsung_main), shadowOf(dialog).getMessage().toString());
        } finally {
            // SDK_INT is a static field, so it is set back in finally; otherwise later tests in
            // the same process would see level 23.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Starts this package as the Samsung main package, from a caller signed with the signature given. */
    private InitActivity startSamsungMain(Intent intent, String caller, String signature) {
        // Pointing the manufacturer main package at this app's own name makes the start screen act
        // as that package.
        ShadowBuild.setManufacturer("samsung");
        ConfiguredApp.config = new ArcConfig(app) {
            @Override
            public String getSamsungMainPackage() {
                return app.getPackageName();
            }
        };
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The app's own signature is set so the caller's signature has something to be compared
        // with; a caller with the same signature string is accepted.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo callerInfo = new PackageInfo();
        callerInfo.packageName = caller;
        callerInfo.signatures = new Signature[] {new Signature(signature)};
        pm.installPackage(callerInfo);
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class, intent);
        // The calling package is set before setup because setup runs onCreate, and a caller set
        // afterwards would not be seen during it.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    @Test
    public void samsungMainPackageSavesTheExtrasItWasStartedWith() throws Exception {
        // The lazy arguments travel as a serialized file whose path is an extra, so the test
        // writes one holding a three-byte icon and checks the same bytes come back from
        // getLazyArgs.
        ExtensionIntentLazyArgs args = new ExtensionIntentLazyArgs();
        args.setExtIconLauncher(new byte[] {1, 2, 3});
        File argsFile = new File(app.getFilesDir(), "args");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(argsFile))) {
            out.writeObject(args);
        }
        Intent intent = new Intent(app, InitActivity.class)
                .putExtra("extWebServer", web.url())
                .putExtra("extRegDeviceServer", "127.0.0.1:9002")
                .putExtra("extRegDeviceEnabled", true)
                .putExtra("extSolution", true)
                .putExtra("extAppName", "Partner")
                .putExtra("extLazyArgsFilePath", argsFile.getPath());
        InitActivity activity = startSamsungMain(intent, "com.example.caller", "0a0b");

        assertEquals(UserAcceptNumActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        SharedPreferences prefs = PrefsHelper.getDefaultPrefs(app);
        assertEquals(web.url(), prefs.getString("webServerHostAndPort", null));
        assertEquals("127.0.0.1", prefs.getString("settingsWebServerHost", null));
        assertEquals("127.0.0.1:9002", prefs.getString("settingsRegDeviceServerHostAndPort", null));
        assertEquals("Partner", prefs.getString("extAppName", null));
        // The caller's package name is stored along with the extras it sent.
        assertEquals("com.example.caller", prefs.getString("extLastCallingPackageName", null));
        assertEquals(true, prefs.getBoolean("extSolution", false));
        assertArrayEquals(new byte[] {1, 2, 3}, app.getLazyArgs().getExtIconLauncher());
    }

    @Test
    public void samsungMainPackageIgnoresTheExtrasOfAnotherSigner() throws Exception {
        Intent intent = new Intent(app, InitActivity.class)
                .putExtra("extWebServer", "http://other.example")
                .putExtra("extRegDeviceServer", "other.example:9002")
                .putExtra("extLazyArgsFilePath", new File(app.getFilesDir(), "args").getPath());
        // The caller's signature string differs from the app's, so none of its extras may be
        // stored, yet the start still goes on to the main screen.
        InitActivity activity = startSamsungMain(intent, "com.example.other", "0c0d");

        assertEquals(UserAcceptNumActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        SharedPreferences prefs = PrefsHelper.getDefaultPrefs(app);
        assertNull(prefs.getString("webServerHostAndPort", null));
        assertNull(prefs.getString("settingsRegDeviceServerHostAndPort", null));
    }
}
