/*
 * Robolectric tests of the waiting-session list screen, run with the WebStandIn and with the core
 * module installed in setUp. One test lists sessions, picks one and checks the recorded start and
 * the relay config. The other walks through a licence refusal and then a refresh that shows an
 * empty list.
 */
package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static com.lanravex.android.arc.AcceptTestSupport.installCoreModule;
import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.android.arc.stub.WebStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartControlRecordingApp.class)
public class UserSelectActivityTest {

	@Rule
	public final SessionTestSupport.Web server = new SessionTestSupport.Web();
	@Rule
	public final SessionTestSupport.CoreUdp core = new SessionTestSupport.CoreUdp();

	private WebStandIn web;
	private StartControlRecordingApp app;

	@Before
	public void setUp() throws Exception {
		web = server.web;
		app = (StartControlRecordingApp) RuntimeEnvironment.getApplication();
		// Core module 1.0 is in place before each test, so both tests begin from the same
		// installed state.
		installCoreModule(app, "1.0");
	}

	@Test
	public void pickingAWaitingSessionStartsControlWithIt() throws Exception {
		web.licenseValid = true;
		web.accept.relayPort = 4711;
		web.accept.add("111111", "nspro", "Kim", "sess-1");
		web.accept.add("222222", "nspro", "Lee", "sess-2");
		// A third session under another code; only the two nspro sessions are expected in the
		// list.
		web.accept.add("333333", "other", "Park", "sess-3");

		UserSelectActivity activity = Robolectric.setupActivity(UserSelectActivity.class);
		LinearLayout list = activity.findViewById(R.id.resultLayout);
		// Each listed session is a button labelled name(session id), in the order the sessions
		// were added.
		until(() -> list.getChildCount() == 2);
		Button second = (Button) list.getChildAt(1);
		assertEquals("Lee(sess-2)", second.getText().toString());

		second.performClick();
		until(() -> !app.startedControls.isEmpty());
		assertEquals("sess-2", app.startedControls.get(0));
		// Picking a session is expected to copy the relay host and port (4711) from the reply into
		// the config and to set nativeLibraryDir.
		assertEquals("127.0.0.1", app.getConfig().getRelayHost());
		assertEquals(4711, app.getConfig().getRelayPort());
		assertEquals("/data/app/core/lib", app.nativeLibraryDir);
	}

	@Test
	public void licenceRefusalThenEmptyList() throws Exception {
		UserSelectActivity activity = Robolectric.setupActivity(UserSelectActivity.class);
		String refused = activity.getString(R.string.invalid_license_message, 1);
		// The wait matches the exact refusal text formatted with 1, and it also guards against a
		// dialog that has no message view yet.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
				&& refused.equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
		LinearLayout list = activity.findViewById(R.id.resultLayout);
		assertEquals(0, list.getChildCount());

		// With the licence accepted and no sessions registered, refresh is expected to fill the
		// list with a single "empty list." text view.
		web.licenseValid = true;
		activity.findViewById(R.id.refreshBtn).performClick();
		until(() -> list.getChildCount() == 1);
		assertEquals("empty list.", ((TextView) list.getChildAt(0)).getText().toString());
	}
}
