package com.lanravex.android.arc;

import static com.lanravex.android.arc.testing.Waits.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.HttpHelper;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.WifiMacFetcher;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RegDeviceActivityTest {
    @Rule
    public final SessionTestSupport.Web server = new SessionTestSupport.Web();
    WebStandIn web;
    RemoteControlApplication app;
    RegDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (RemoteControlApplication) RuntimeEnvironment.getApplication();
        web = server.web;
    }

    RegDeviceFragment start() throws Exception {
        return start(new Intent(app, RegDeviceActivity.class));
    }

    RegDeviceFragment start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(RegDeviceActivity.class, intent).setup().get();
        RegDeviceFragment f = (RegDeviceFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment");
        // start waits for the content layout to become visible, so callers get a fragment whose
        // form is already showing.
        until(() -> f.contentLayout.getVisibility() == View.VISIBLE);
        return f;
    }

    void registerDevice(String id, String cp, String name) throws Exception {
        web.regDevice.devices.put(id, new JSONObject().put("cpCode", cp).put("name", name).put("groupSeq", 1)
                .put("groupName", "Head office").put("token", "t1").put("regDate", new JSONObject().put("time", 0L)));
        DeviceRegistry.saveDeviceId(app, id);
        DeviceRegistry.saveDeviceToken(app, "t1");
        DeviceRegistry.saveRegistered(app, true);
    }

    static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(int button) {
        // Idles the main looper after the click so the handler's follow-up work and any next
        // dialog are in place before the test reads them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ignoreBatteryOptimizations() {
        // Marks the app as already exempt from battery optimisation, so registration does not stop
        // for that system request.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void registersNewDeviceThenShowsItInModifyMode() throws Exception {
        web.licenseValid = true;
        // The Wi-Fi MAC 02:11:22:33:44:55 must become the device id 021122334455, with the colons
        // dropped.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // the main screen's menu item, after its permission check
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions and overlay drawing are granted before the main screen is built so its menu
        // item opens registration; the intent it starts is then used to build the screen.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        UserAcceptNumActivity main = Robolectric.buildActivity(UserAcceptNumActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.registDeviceBtn);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RegDeviceActivity.class.getName(), open.getComponent().getClassName());

        RegDeviceFragment f = start(open);
        assertEquals("021122334455", DeviceRegistry.getRegistDeviceId(app));
        f.cpCodeEdit.setText("cp01");
        f.nameEdit.setText("Front desk");
        f.agreementCheck.setChecked(true);
        // Cp code, name and agreement are all filled, which is what submit needs to get past its
        // input checks.
        f.registButton.performClick();

        // battery optimisation step, then the module step, then the confirmation
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The exemption is set before the result is delivered, so the screen finds it granted when
        // the result comes back.
        ignoreBatteryOptimizations();
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // registVdInfomation must be set once the battery step is passed, before the confirmation
        // dialog is accepted.
        assertTrue(PrefsHelper.getDefaultPrefs(app).getBoolean("registVdInfomation", false));
        click(AlertDialog.BUTTON_POSITIVE);

        // Waits for both the local flag and the delete button, which appears once the screen
        // switches to modify mode.
        until(() -> DeviceRegistry.isRegistered(app) && f.deleteButton.getVisibility() == View.VISIBLE);
        assertEquals("Front desk", web.regDevice.devices.get("021122334455").getString("name"));
        assertEquals(web.regDevice.devices.get("021122334455").getString("token"), DeviceRegistry.getDeviceToken(app));
        assertEquals(RegDeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals("Front desk", f.nameEdit.getText().toString());
        assertEquals("Head office", f.groupSelectedName.getText().toString());
        assertTrue(f.registDateText.getText().toString().startsWith("cp01 / "));
        assertEquals(app.getString(R.string.reg_deivce_modify_btn), f.registButton.getText().toString());
        assertEquals(View.GONE, f.cpCodeEdit.getVisibility());
        // A PopupMenu supplies a Menu to run the activity's menu callbacks on, so the notice
        // item's visibility after registration can be checked.
        android.view.Menu menu = new android.widget.PopupMenu(activity, f.nameEdit).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.boardNoticeBtn).isVisible());
        // modify is enabled only when the name differs from the saved one
        assertFalse(f.registButton.isEnabled());
        f.nameEdit.setText("Front desk 2");
        assertTrue(f.registButton.isEnabled());
        f.nameEdit.setText("Front desk");
        assertFalse(f.registButton.isEnabled());
    }

    @Test
    public void macTimeoutFailsOnceOnTheMainThread() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off and cannot be switched on, so no MAC can arrive and the zero timeout must
        // end in a failure.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        // A copy-on-write list is used because the callback may add to it from another thread
        // while the test polls it.
        List<Thread> failures = new CopyOnWriteArrayList<>();
        new WifiMacFetcher(app, new WifiMacFetcher.MacCallback() {
            public void onMacAddress(String macAddress) {
            }

            public void onFailure() {
                failures.add(Thread.currentThread());
            }
        }, 0).fetchMacAddress();
        // Waits for a failure delivered on the main thread, then checks there was exactly one, so
        // the timeout does not report twice.
        until(() -> failures.contains(Looper.getMainLooper().getThread()));
        assertEquals(1, failures.size());
    }

    @Test
    public void deviceInfoQueryCarriesValuesAsGiven() throws Exception {
        String path = "/external/regdevice/getDeviceInfo.do";
        HttpHelper.createRequest(app, null, HttpHelper.RequestType.getRegistDeviceInfo, HttpHelper.ResponseFormat.NONE,
                web.url() + path, Collections.singletonList(new BasicNameValuePair("deviceId", "0A 0B%0C 한")), false);
        until(() -> web.last(path) != null);
        assertEquals("0A 0B%0C 한", web.last(path).param("deviceId"));
    }

    @Test
    public void submitChecksInputAndServerRefusals() throws Exception {
        ignoreBatteryOptimizations();
        DeviceRegistry.saveDeviceId(app, "0A0B0C");
        RegDeviceFragment f = start();

        // Each submit shows the first check that fails, so filling one field at a time walks the
        // checks in order: cp code, user id when required, name, name length, agreement, then
        // device id.
        f.submit("regist");
        assertEquals(app.getString(R.string.reg_deivce_input_cpcode), lastMessage());
        f.cpCodeEdit.setText("cp01");
        f.userIdRequired = true;
        f.submit("regist");
        assertEquals(app.getString(R.string.reg_deivce_input_userid), lastMessage());
        f.userIdEdit.setText("nobody");
        f.submit("regist");
        assertEquals(app.getString(R.string.reg_deivce_input_devicename), lastMessage());
        f.nameEdit.setText(" A ");
        f.submit("regist");
        // " A " is refused by the minimum length check, not by the empty-name check.
        assertEquals(app.getString(R.string.reg_deivce_input_min_length_device_name), lastMessage());
        f.nameEdit.setText("Lobby");
        f.submit("regist");
        assertEquals(app.getString(R.string.reg_deivce_input_agree), lastMessage());
        // Clearing deviceId only now shows that this check comes after the agreement check.
        f.deviceId = null;
        f.submit("regist");
        assertEquals(app.getString(R.string.reg_deivce_not_found_deviceid), lastMessage());

        // server refusals: licence (refused until a test sets it), then an unknown user id
        f.deviceId = "0A0B0C";
        f.agreementCheck.setChecked(true);
        // With this preference set, submit goes straight to a confirm dialog, and the positive
        // click accepts it to send the request.
        PrefsHelper.putDefaultPref(app, "registVdInfomation", true);
        f.submit("regist");
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> lastMessage().equals(app.getString(R.string.invalid_license_message, 1)));
        web.licenseValid = true;
        f.submit("regist");
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> lastMessage().equals(app.getString(R.string.reg_deivce_alert_invalid_userid)));
        assertFalse(DeviceRegistry.isRegistered(app));
        assertTrue(web.regDevice.devices.isEmpty());
    }

    @Test
    public void deleteClearsTheLocalRegistration() throws Exception {
        web.licenseValid = true;
        ignoreBatteryOptimizations();
        registerDevice("0D0E0F", "cp01", "Kiosk");
        AtomicBoolean finishSent = new AtomicBoolean();
        // Listens on the local broadcast manager for the finish action so the test can see that
        // deletion sent it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishSent.set(true);
            }
        }, new IntentFilter("com.lanravex.android.arc.service.regdevic.ACTION_PRIVATE_FINISH"));
        RegDeviceFragment f = start();
        until(() -> f.deleteButton.getVisibility() == View.VISIBLE);

        // The first positive click confirms the deletion; the second answers the result dialog,
        // which finishes the activity.
        f.deleteButton.performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> !DeviceRegistry.isRegistered(app));
        assertNull(DeviceRegistry.getDeviceToken(app));
        assertFalse(web.regDevice.devices.containsKey("0D0E0F"));
        assertTrue(finishSent.get());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupPickedThroughTheBridgeShowsOnTheForm() throws Exception {
        web.licenseValid = true;
        ignoreBatteryOptimizations();
        registerDevice("0A1B2C", "cp01", "Kiosk");
        RegDeviceFragment f = start();
        until(() -> f.deleteButton.getVisibility() == View.VISIBLE);

        f.groupSelectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegDeviceGroupFragment group = (RegDeviceGroupFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment");
        WebView webView = group.webView;
        // The group tree URL carries the device's cp code and its current group as activeSeq=1,
        // taken from the seeded groupSeq.
        assertEquals(web.url() + "/external/regdevice/regDeviceGroupTree.do?deviceType=1&cpCode=cp01&activeSeq=1",
                shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("bridge");
        // The bridge method is called by reflection as the page would call it; setAccessible lets
        // the call through even when the bridge class is not public.
        java.lang.reflect.Method selectedKey = bridge.getClass().getMethod("selectedKey", String.class, String.class);
        selectedKey.setAccessible(true);
        selectedKey.invoke(bridge, "2", "Branch");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Branch", f.groupSelectedName.getText().toString());
        assertTrue(f.registButton.isEnabled());
        f.agreementCheck.setChecked(true);
        f.registButton.performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Branch".equals(web.regDevice.devices.get("0A1B2C").optString("groupName")));
        assertEquals("2", web.last("/external/regdevice/regDevice.do").param("groupSeq"));
    }

    @Test
    public void groupPickerAnswersADismissedAlertAndSurvivesRecreation() throws Exception {
        // A fresh screen with only a cp code typed is enough to open the group picker.
        ActivityController<RegDeviceActivity> controller = Robolectric.buildActivity(RegDeviceActivity.class).setup();
        RegDeviceFragment f = (RegDeviceFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fragment");
        f.cpCodeEdit.setText("cp01");
        f.groupSelectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegDeviceGroupFragment group = (RegDeviceGroupFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fragment");

        // The JsResult must be answered: cancelling the dialog the chrome client shows must cancel
        // the result, so the page's alert call can return.
        JsResult result = new JsResult(null);
        shadowOf(group.webView).getWebChromeClient().onJsAlert(group.webView, "", "No group", result);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());

        // the fragment manager restores the open picker
        controller.recreate();
        // Recreation must leave the activity running rather than finishing.
        assertFalse(controller.get().isFinishing());
    }
}
