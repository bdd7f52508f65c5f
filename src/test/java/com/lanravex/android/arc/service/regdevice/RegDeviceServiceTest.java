package com.lanravex.android.arc.service.regdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanravex.android.arc.stub.RegDeviceServerStandIn;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void serviceLogsInAndRemoveStopsIt() throws Exception {
        ServiceController<RegDeviceService> service = Robolectric.buildService(RegDeviceService.class,
                new Intent(app, RegDeviceService.class)).create().startCommand(0, 1);
        waitFor(() -> server.hostAndPort().equals(
                PrefsHelper.getDefaultPrefs(app).getString("lastRegDeviceHostAndPort", null)));
        assertTrue(server.isLoggedIn("0200AA"));

        service.withIntent(new Intent(app, RegDeviceService.class).putExtra("remove", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitFor(() -> !server.isLoggedIn("0200AA"));
        assertNull(PrefsHelper.getDefaultPrefs(app).getString("lastRegDeviceHostAndPort", null));
    }
}
