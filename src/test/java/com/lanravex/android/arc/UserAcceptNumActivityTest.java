package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.AcceptTestSupport.installCoreModule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravex.android.arc.core.message.UdpSender;
import com.lanravex.android.arc.stub.CoreUdpStandIn;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartControlRecordingApp.class)
public class UserAcceptNumActivityTest {

	private WebStandIn web;
	private CoreUdpStandIn core;
	private StartControlRecordingApp app;

	@Before
	public void setUp() throws Exception {
		// the support FileProvider caches its roots, which are each test's own temporary folders
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
		web = new WebStandIn();
		core = new CoreUdpStandIn();
		UdpSender.port = core.port();
		app = (StartControlRecordingApp) RuntimeEnvironment.getApplication();
		PrefsHelper.putDefaultPref(app, "webServerHostAndPort", web.url());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() {
		web.stop();
		core.stop();
	}

	private UserAcceptNumActivity start() throws Exception {
		return Robolectric.setupActivity(UserAcceptNumActivity.class);
	}

	private static void type(UserAcceptNumActivity activity, String digits) {
		for (char c : digits.toCharArray()) {
			activity.findViewById(activity.getResources().getIdentifier("key" + c, "id", activity.getPackageName())).performClick();
		}
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void typedNumberJoinsTheWaitingSession() throws Exception {
		web.licenseValid = true;
		web.accept.relayPort = 4711;
		web.accept.add("123456", "nspro", "Kim", "sess-9");
		installCoreModule(app, "1.0");
		UserAcceptNumActivity activity = start();

		type(activity, "1234567");
		activity.findViewById(R.id.keyback).performClick();
		activity.findViewById(R.id.connectBtn).performClick();
		// the mobile network prompt
		until(() -> activity.getString(R.string.use_mobile_network_title).equals(latestDialogTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		until(() -> activity.getSupportFragmentManager().findFragmentByTag(RequestInfoDialog.class.getName()) != null);
		AlertDialog agreement = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(RequestInfoDialog.class.getName())).getDialog();
		assertEquals(web.accept.agreementString, ((TextView) agreement.findViewById(R.id.agreementText)).getText().toString());
		((EditText) agreement.findViewById(R.id.requestNameInput)).setText("Hong");
		agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		until(() -> !app.startedControls.isEmpty());
		assertEquals("sess-9", app.startedControls.get(0));
		assertEquals("123456", web.last("/external/getUserInfoByAcceptNum.do").param("acceptNum"));
		assertEquals("Hong", web.last("/external/preProcRemoteStart.do").param("requestName"));
		assertEquals("127.0.0.1", app.getConfig().getCoreKey());
		assertEquals(4711, app.getConfig().getScreenMode());
	}

	@Test
	public void emptyNumberOnlyAsksForIt() throws Exception {
		installCoreModule(app, "1.0");
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		UserAcceptNumActivity activity = start();
		EditText input = activity.findViewById(R.id.acceptNumInput);

		type(activity, "987");
		activity.findViewById(R.id.keyback).performClick();
		assertEquals("98", input.getText().toString());
		activity.findViewById(R.id.keyback).performLongClick();
		assertEquals("", input.getText().toString());

		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> ShadowToast.shownToastCount() > toasts);
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(activity.getString(R.string.enter_accept_number), message.getText().toString());
		assertNull(web.last("/external/getUserInfoByAcceptNum.do"));
	}

	@Test
	public void refusedLicenceAndUnknownNumberShowTheirDialogs() throws Exception {
		installCoreModule(app, "1.0");
		PrefsHelper.putDefaultPref(app, "useMobileNetwork", true);
		web.accept.add("123456", "nspro", "Kim", "sess-9");
		UserAcceptNumActivity activity = start();

		type(activity, "123456");
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> activity.getString(R.string.invalid_license_title).equals(latestDialogTitle()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		web.licenseValid = true;
		EditText input = activity.findViewById(R.id.acceptNumInput);
		input.setText("");
		type(activity, "555");
		activity.findViewById(R.id.connectBtn).performClick();
		until(() -> activity.getString(R.string.empty_user).equals(latestDialogTitle()));
		assertEquals("", input.getText().toString());
		assertEquals(0, app.startedControls.size());
	}

	@Test
	public void missingModuleIsDownloadedAndInstalled() throws Exception {
		byte[] apk = "core module package".getBytes("UTF-8");
		web.binaries.coreVersion = "2.0";
		web.binaries.files.put(Build.MANUFACTURER.toLowerCase() + "/arc_core.apk", apk);
		UserAcceptNumActivity activity = start();

		assertEquals(activity.getString(R.string.not_installed_core_app), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(ModuleLoader.getAppDataPath(app), "arc_core.apk").toPath()));
	}
}
