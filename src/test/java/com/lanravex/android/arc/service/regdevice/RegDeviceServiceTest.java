package com.lanravex.android.arc.service.regdevice;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanravex.android.arc.BoardNoticeActivity;
import com.lanravex.android.arc.NotificationControlActivity;
import com.lanravex.android.arc.R;

import com.lanravex.android.arc.stub.RegDeviceServerStandIn;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegDeviceServiceTest {
    WebStandIn web;
    RegDeviceServerStandIn server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        web = new WebStandIn();
        server = new RegDeviceServerStandIn(web.regDevice);
        // The token saved here must match the one stored in the registry below;
        // plainStartAfterRefusedLoginLogsInAgain shows that a mismatch is refused.
        web.regDevice.devices.put("0200AA", new JSONObject().put("cpCode", "cp01").put("token", "t1"));
        DeviceRegistry.saveDeviceId(app, "0200AA");
        DeviceRegistry.saveDeviceToken(app, "t1");
        DeviceRegistry.saveRegistered(app, true);
        PrefsHelper.putDefaultPref(app, "webServerHostAndPort", web.url());
        PrefsHelper.putDefaultPref(app, "settingsRegDeviceServerHostAndPort", server.hostAndPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        web.stop();
    }


    @Test
    public void serviceLogsInAndRemoveStopsIt() throws Exception {
        ServiceController<RegDeviceService> service = Robolectric.buildService(RegDeviceService.class,
                new Intent(app, RegDeviceService.class)).create().startCommand(0, 1);
        until(() -> server.hostAndPort().equals(
                PrefsHelper.getDefaultPrefs(app).getString("lastRegDeviceHostAndPort", null)));
        assertTrue(server.isLoggedIn("0200AA"));

        // A start command carrying the remove extra makes the service stop itself; destroy is then
        // called by hand, because Robolectric does not destroy a service on stopSelf.
        service.withIntent(new Intent(app, RegDeviceService.class).putExtra("remove", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        until(() -> !server.isLoggedIn("0200AA"));
        // After removal the saved server address is cleared along with the logout.
        assertNull(PrefsHelper.getDefaultPrefs(app).getString("lastRegDeviceHostAndPort", null));
    }

    @Test
    public void plainStartAfterRefusedLoginLogsInAgain() throws Exception {
        // A token that differs from the server's t1 gets the login refused.
        DeviceRegistry.saveDeviceToken(app, "stale");
        ServiceController<RegDeviceService> service = Robolectric.buildService(RegDeviceService.class,
                new Intent(app, RegDeviceService.class)).create().startCommand(0, 1);
        // Waits for the private connection thread to end; the test reads it by reflection under
        // the field name connection.
        until(() -> !((Thread) ReflectionHelpers.getField(service.get(), "connection")).isAlive());
        DeviceRegistry.saveDeviceToken(app, "t1");
        // A second plain start command, now with the right token, must begin a new login.
        service.startCommand(0, 2);
        until(() -> server.isLoggedIn("0200AA"));
        service.destroy();
    }

    @Test
    public void announcedNoticeEndsAsNotificationDialog() throws Exception {
        // With 5 saved, notice 4 counts as already seen and only notice 7 may produce a
        // notification.
        DeviceRegistry.saveNoticeSeq(app, 5);
        server.notices.add(new JSONObject().put("seq", 4).put("type", "device_notice").put("deviceId", "0200AA")
                .put("title", "Old").put("date", "20260101090000").put("content", "old"));
        server.notices.add(new JSONObject().put("seq", 7).put("type", "device_notice").put("deviceId", "0200AA")
                .put("title", "Maintenance").put("date", "20260105093000").put("content", "Down at noon, 100% #2")
                .put("link", "http://example.test/m"));
        ServiceController<RegDeviceService> service = Robolectric.buildService(RegDeviceService.class,
                new Intent(app, RegDeviceService.class)).create().startCommand(0, 1);
        until(() -> server.isLoggedIn("0200AA"));
        assertTrue(server.announce("0200AA", true));
        // Robolectric only records started services, so the test takes the recorded intent and
        // runs RegDeviceIntentService's onHandleIntent itself.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent available = shadowOf(app).getNextStartedService();
        assertEquals(RegDeviceIntentService.class.getName(), available.getComponent().getClassName());
        Robolectric.buildIntentService(RegDeviceIntentService.class, available).create().get().onHandleIntent(available);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification("notice", 4));
        // Notifications are tagged notice with the notice's seq as id; the content intent opens
        // NotificationControlActivity, which shows the dialog.
        Intent open = shadowOf(shadowOf(manager).getNotification("notice", 7).contentIntent).getSavedIntent();
        NotificationControlActivity activity = Robolectric.buildActivity(NotificationControlActivity.class, open).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.board_notice), shadowOf(dialog).getTitle().toString());
        assertEquals("http://example.test/m", ((TextView) dialog.findViewById(R.id.linkText)).getText().toString());
        String html = shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Content holding % and # must reach the loaded HTML unchanged.
        assertTrue(html.contains("Maintenance") && html.contains("Down at noon, 100% #2"));
        // The saved notice seq advances to the newest one handled.
        assertEquals(7, DeviceRegistry.getNoticeSeq(app));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the activity start posted by the button click is carried out
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardNoticeActivity.class.getName(), view.getComponent().getClassName());
        // The board URL is the web address plus noticeView.do with the device id and the notice's
        // seq.
        assertEquals(web.url() + "/board/device/noticeView.do?deviceId=0200AA&seq=7", view.getStringExtra("url"));
        service.destroy();
    }
}
