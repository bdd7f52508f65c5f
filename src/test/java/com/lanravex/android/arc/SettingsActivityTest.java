/*
 * Robolectric tests use the settings screen as a user would, by tapping list rows, typing into
 * edit dialogs and pressing OK. They then check the saved preferences, toasts, the derived web
 * server address, requests reaching the Web rule's server and the restart of RegDeviceService. A
 * last test covers BoardNoticeActivity with and without its url extra.
 */
package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.android.arc.locker.transfer.ApplicationListActivity;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final SessionTestSupport.Web server = new SessionTestSupport.Web();
    private final RemoteControlApplication app = (RemoteControlApplication) RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper so that work posted during set-up has run before the fragment is used.
     */
    private static SettingsFragment openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.settingsFragment;
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(SettingsFragment fragment, String key) {
        // Compares adapter items by identity to find the row position of the key's preference. If
        // no row matches, nothing is clicked.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment.findPreference(key)) {
                ((android.widget.ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference, types the value into its edit dialog and presses OK; returns the dialog. */
    private static AlertDialog edit(SettingsFragment fragment, String key, String value) {
        tap(fragment, key);
        // The latest dialog is the edit dialog the tap just opened, with its EditText as the first
        // child of its layout.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String lastToast() {
        // Reads the message view of the app's toast layout, not the toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void changedHostAndPortTakeTheNextRequestThere() throws Exception {
        PrefsHelper.putDefaultPref(app, "settingsWebServerHost", "arc.example.org");
        SettingsFragment fragment = openSettings();
        assertEquals("http://arc.example.org:8080", PrefsHelper.getDefaultPrefs(app).getString("webServerHostAndPort", null));

        int port = Uri.parse(server.web.url()).getPort();
        edit(fragment, "settingsWebServerHost", "127.0.0.1");
        // Host and port are saved separately, and both must point at the Web rule's server before
        // the address matches its url.
        edit(fragment, "settingsWebServerPort", String.valueOf(port));
        assertEquals(server.web.url(), fragment.findPreference("settingsWebServerInfo").getSummary());
        assertEquals(server.web.url(), PrefsHelper.getDefaultPrefs(app).getString("webServerHostAndPort", null));

        Robolectric.buildActivity(ApplicationListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("arclocker://list?q=nspro"))).setup();
        // Opening the list link must send its load request to the newly configured server.
        until(() -> server.web.last("/external/lockerDefaultLoad.do") != null);

        // Back to the configured default: the override is removed.
        edit(fragment, "settingsWebServerPort", "8080");
        // With the port back at 8080 and no stored host, the address override is removed, and the
        // default address applies again.
        assertNull(PrefsHelper.getDefaultPrefs(app).getString("webServerHostAndPort", null));

        // A registered device's service is restarted with the new registered-device server.
        PrefsHelper.putAppPref(app, "registered", true);
        // Only with "registered" set does this edit restart RegDeviceService.
        edit(fragment, "settingsRegDeviceServerHostAndPort", "reg.example.org:9000");
        assertEquals("reg.example.org", app.getConfig().getRegDeviceServer(app).host);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegDeviceService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void invalidValuesAreRefusedWithTheirToasts() {
        SettingsFragment fragment = openSettings();

        // 70000 is above the highest port number, 65535. The dialog stays open and nothing is
        // saved.
        AlertDialog dialog = edit(fragment, "settingsWebServerPort", "70000");
        assertEquals(app.getString(R.string.settings_server_port_valid_limit_port_number), lastToast());
        assertTrue(dialog.isShowing());
        assertNull(PrefsHelper.getDefaultPrefs(app).getString("settingsWebServerPort", null));

        edit(fragment, "settingsWebServerHost", "not a host");
        assertEquals(app.getString(R.string.settings_server_host_valid_ipv4_or_domain), lastToast());

        // A host without a port is refused.
        edit(fragment, "settingsRegDeviceServerHostAndPort", "reg.example.org");
        assertEquals(app.getString(R.string.settings_regdevice_server_addr_valid_msg), lastToast());

        // The default host is an IP address, so SSL cannot be switched on.
        tap(fragment, "settingsWebServerSsl");
        assertEquals(app.getString(R.string.settings_server_host_valid_domain_host), lastToast());
        // The refused tap leaves the box unchecked.
        assertFalse(((CheckBoxPreference) fragment.findPreference("settingsWebServerSsl")).isChecked());
    }

    @Test
    public void boardNoticeLoadsItsUrlAndClosesWithoutOne() {
        String url = server.web.url() + "/notice/noticeList.do?cpCode=nspro";
        BoardNoticeActivity notice = Robolectric.buildActivity(BoardNoticeActivity.class,
                new Intent(app, BoardNoticeActivity.class).putExtra("url", url)).setup().get();
        WebView webView = notice.findViewById(R.id.webView);
        // The url extra is loaded exactly as given.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Progress 100 hides the progress bar.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, notice.findViewById(R.id.progressBar).getVisibility());
        assertFalse(notice.isFinishing());

        // Without a url extra the activity finishes at once.
        assertTrue(Robolectric.buildActivity(BoardNoticeActivity.class).setup().get().isFinishing());
    }
}
