/*
 * Robolectric tests of the accept-number screen, each run with the web and core UDP rules and the
 * recording application. A test first primes the WebStandIn routes: licence, waiting sessions,
 * relay port, agreement text and module binaries. It then starts the activity, presses keypad
 * buttons by their key-digit ids, and polls with until for the dialog, toast or recorded start it
 * expects. The assertions read back the last request parameters the WebStandIn received and the
 * application config. Permissions and overlay access are set in setUp before any activity is
 * created, because every test builds its own activity.
 */
package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.AcceptTestSupport.installCoreModule;
import static com.lanravex.android.arc.SessionTestSupport.SESSION_ID;
import static com.lanravex.android.arc.SessionTestSupport.resetFileProviderCache;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravex.android.arc.stub.AcceptNumRoutes;
import com.lanravex.android.arc.stub.RelayStandIn;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartControlRecordingApp.class)
public class UserAcceptNumActivityTest {

	@Rule
	public final SessionTestSupport.Web server = new SessionTestSupport.Web();
	@Rule
	public final SessionTestSupport.CoreUdp core = new SessionTestSupport.CoreUdp();

	private WebStandIn web;
	private StartControlRecordingApp app;

	@Before
	public void setUp() throws Exception {
		resetFileProviderCache();
		web = server.web;
		app = (StartControlRecordingApp) RuntimeEnvironment.getApplication();
		// Granted before any activity starts, so each test begins with phone state, audio and
		// storage permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/**
	 * setupActivity takes the activity through create, start and resume, so the keypad is on
	 * screen when this returns.
	 */
	private UserAcceptNumActivity start() throws Exception {
		return Robolectric.setupActivity(UserAcceptNumActivity.class);
	}

	/**
	 * Presses one keypad button per character, looked up by the resource name "key" plus the
	 * character; for example, "123" clicks key1, key2 and key3. A character with no such id
	 * resolves to 0, findViewById returns null, and the click throws.
	 */
	private static void type(UserAcceptNumActivity activity, String digits) {
		for (char c : digits.toCharArray()) {
			activity.findViewById(activity.getResources().getIdentifier("key" + c, "id", activity.getPackageName())).performClick();
		}
	}

	/**
	 * Title of the newest AlertDialog as a string, or null when none has been shown, so until can
	 * poll it before any dialog exists.
	 */
	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void typedNumberJoinsTheWaitingSession() throws Exception {
		web.licenseValid = true;
		web.accept.relayPort = 4711;
		// Registers a waiting session that accept number 123456 reaches, whose id sess-9 the
		// recorded start must carry.
		web.accept.add("123456", "nspro", "Kim", "sess-9");
		// a reply longer than one 8 KB read, in multi-byte text
		web.accept.agreementString = "상담원이 이 기기를 보고 조작하는 데 동의합니다. ".repeat(300);
		installCoreModule(app, "1.0");
		// No line number from the device, so the agreement dialog is expected to leave the phone
		// field editable, as checked below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
		UserAcceptNumActivity activity = start();

		// Seven digits followed by one back press leave 123456, the number registered above; the
		// getUserInfoByAcceptNum parameter check at the end confirms this.
		type(activity, "1234567");
		activity.findViewById(R.id.keyback).performClick();
		activity.findViewById(R.id.connectBtn).performClick();
		// the mobile network prompt
		until(() -> activity.getString(R.string.use_mobile_network_title).equals(latestDialogTitle()));
		// This test leaves useMobileNetwork unset, unlike the others, and expects this prompt; the
		// positive button lets the request go ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The agreement is a DialogFragment tagged with RequestInfoDialog's class name; polling
		// for that tag waits until the dialog has been shown.
		until(() -> activity.getSupportFragmentManager().findFragmentByTag(RequestInfoDialog.class.getName()) != null);
		AlertDialog agreement = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(RequestInfoDialog.class.getName())).getDialog();
		// The whole long reply must reach the text view unchanged, which a read that stopped after
		// the first chunk or split a multi-byte character would break.
		assertEquals(web.accept.agreementString, ((TextView) agreement.findViewById(R.id.agreementText)).getText().toString());
		((EditText) agreement.findViewById(R.id.requestNameInput)).setText("Hong");
		// no line number from the device: the user types one
		assertTrue(agreement.findViewById(R.id.requestPhoneInput).isEnabled());
		// Confirming sends preProcRemoteStart with the typed name and then starts control, which
		// the recording app only notes down.
		agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		until(() -> !app.startedControls.isEmpty());
		assertEquals("sess-9", app.startedControls.get(0));
		// The server receives the six-digit number left after the back press, not the seven typed.
		assertEquals("123456", web.last("/external/getUserInfoByAcceptNum.do").param("acceptNum"));
		assertEquals("Hong", web.last("/external/preProcRemoteStart.do").param("requestName"));
		// Relay host and port are taken from the server's reply; 4711 is the port set at the top
		// of this test.
		assertEquals("127.0.0.1", app.getConfig().getRelayHost());
		assertEquals(4711, app.getConfig().getRelayPort());
	}

	@Test
	public void lockedSessionSendsAnAppOutsideItsListHome() throws Exception {
		// A real relay this time, because the session actually runs; it is told to expect
		// SESSION_ID.
		RelayStandIn relay = new RelayStandIn();
		relay.waitFor(SESSION_ID);
		web.licenseValid = true;
		web.accept.relayPort = relay.port();
		AcceptNumRoutes.WaitingSession waiting = web.accept.add("123456", "nspro", "Kim", SESSION_ID);
		// The session locks the device to its app list, and com.example.mail is on the allowed
		// list.
		waiting.lockApplication = true;
		waiting.lockAppOtherwiseList.add("com.example.mail");
		// usage access as the app reads it: some recorded usage
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().build());
		installCoreModule(app, "1.0");
		// Presetting useMobileNetwork keeps the automatic start from stopping at the network
		// prompt.
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		// Lets startControl reach the real application, so the session and its app lock actually
		// run.
		app.runSession = true;
		try {
			// These extras start control on their own with accept number 123456, with no typing.
			Robolectric.buildActivity(UserAcceptNumActivity.class, new Intent().putExtra("simpleAutoStartUpControl", true)
					.putExtra("simpleAutoStartUpControlAcceptNum", "123456")).setup();
			// Waits for the running session before any foreground change is fed in, so the lock
			// checks see both events.
			until(() -> app.remoteControlRunning);
			// the lock looks at the app in front once a second
			Runnable nextCheck = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// An allowed app comes to the front; after one check no home intent may have been
			// started.
			usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
			nextCheck.run();
			assertFalse(startedHome());
			// An app outside the list comes to the front; nextCheck is handed to until so the
			// clock can move on while it polls for the home intent.
			usage.addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
			until(this::startedHome, nextCheck);
		} finally {
			// Runs even when an assertion fails, so the session and the relay socket do not
			// outlive the test.
			app.forceShutdown();
			relay.stop();
		}
	}

	private boolean startedHome() {
		// Drains the started-activity queue. Intents already read are consumed, so a later call
		// only sees newer starts. Returns true on the first intent with the home category.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.hasCategory(Intent.CATEGORY_HOME)) return true;
		}
		return false;
	}

	@Test
	public void emptyNumberOnlyAsksForIt() throws Exception {
		installCoreModule(app, "1.0");
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		UserAcceptNumActivity activity = start();
		EditText input = activity.findViewById(R.id.acceptNumInput);

		type(activity, "987");
		activity.findViewById(R.id.keyback).performClick();
		// Back removes the last digit (987 becomes 98), and a long press then clears the whole
		// field.
		assertEquals("98", input.getText().toString());
		activity.findViewById(R.id.keyback).performLongClick();
		assertEquals("", input.getText().toString());

		// The count is taken before the press so the wait reacts to a new toast, not an older one.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> ShadowToast.shownToastCount() > toasts);
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(activity.getString(R.string.enter_accept_number), message.getText().toString());
		// An empty number must never reach the server.
		assertNull(web.last("/external/getUserInfoByAcceptNum.do"));
	}

	@Test
	public void refusedLicenceAndUnknownNumberShowTheirDialogs() throws Exception {
		installCoreModule(app, "1.0");
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		web.accept.add("123456", "nspro", "Kim", "sess-9");
		// licenseValid is left unset here, and the first press is expected to end at the invalid
		// licence dialog.
		UserAcceptNumActivity activity = start();

		type(activity, "123456");
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> activity.getString(R.string.invalid_license_title).equals(latestDialogTitle()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		web.licenseValid = true;
		EditText input = activity.findViewById(R.id.acceptNumInput);
		// Clears the six digits typed earlier, so only 555, which has no registered session, is
		// sent.
		input.setText("");
		type(activity, "555");
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> activity.getString(R.string.empty_user).equals(latestDialogTitle()));
		// The unknown number is wiped from the input, and no session start is recorded.
		assertEquals("", input.getText().toString());
		assertEquals(0, app.startedControls.size());
	}

	@Test
	public void repliesWithoutAFieldLeaveTheInputOpen() throws Exception {
		web.licenseValid = true;
		web.accept.directConsult = true;
		// With directConsult set and agreementString null, the first reply lacks its agreement
		// field.
		web.accept.agreementString = null;
		web.accept.add("123456", "nspro", "Kim", "sess-9");
		installCoreModule(app, "1.0");
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		UserAcceptNumActivity activity = start();

		type(activity, "123456");
		activity.findViewById(R.id.connectBtn).performClick();
		// A set controlBean shows the reply was read; the button must still come back enabled so
		// the user can try again.
		until(() -> activity.controlBean != null);
		assertTrue(activity.findViewById(R.id.connectBtn).isEnabled());

		// the preProc reply without the relay host
		web.accept.agreementString = "ok";
		// The agreement is present now, but the preProcRemoteStart reply lacks the relay host.
		web.accept.relayHost = null;
		activity.findViewById(R.id.connectBtn).performClick();
		// Waits for the request and the enabled button together, because the button alone was
		// already enabled before the press.
		until(() -> web.last("/external/preProcRemoteStart.do") != null && activity.findViewById(R.id.connectBtn).isEnabled());
		assertEquals(0, app.startedControls.size());
	}

	@Test
	public void failedModuleDownloadKeepsTheEarlierPackage() throws Exception {
		// Version 2.0 is offered, but no file is put into binaries for it, so the download is
		// expected to fail.
		web.binaries.coreVersion = "2.0";
		// An older package in the files directory that the failed download must leave in place.
		File earlier = new File(app.getFilesDir(), "earlier_arc_core.apk");
		Files.write(earlier.toPath(), "earlier".getBytes("UTF-8"));
		UserAcceptNumActivity activity = start();

		int toasts = ShadowToast.shownToastCount();
		// No core module is installed in this test, so the latest dialog is the install prompt;
		// accepting it starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for at least two new toasts; the last one must report the failed install.
		until(() -> ShadowToast.shownToastCount() > toasts + 1);
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(activity.getString(R.string.manual_direct_install_failed), message.getText().toString());
		assertTrue(earlier.exists());
	}

	@Test
	public void missingModuleIsDownloadedAndInstalled() throws Exception {
		byte[] apk = "core module package".getBytes("UTF-8");
		web.binaries.coreVersion = "2.0";
		// The package is served under a folder named after Build.MANUFACTURER in lower case.
		web.binaries.files.put(Build.MANUFACTURER.toLowerCase() + "/arc_core.apk", apk);
		UserAcceptNumActivity activity = start();

		assertEquals(activity.getString(R.string.not_installed_core_app), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Once the download finishes, the install is started as an activity with the APK MIME
		// type; the written file must hold exactly the served bytes.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(ModuleLoader.getAppDataPath(app), "arc_core.apk").toPath()));
	}
}
