/*
 * Supplies default settings for a solution configuration and lets the default shared preferences
 * override the web server, the external web server flag and the device registration server.
 * Subclasses must provide the built-in web server, and the remaining members return fixed
 * defaults.
 */
package com.lanravex.android.arc;

import android.content.Context;

import com.lanravex.android.arc.service.regdevice.RegDeviceServer;
import com.lanravex.android.arc.util.PrefsHelper;

public abstract class SolutionConfigBase implements AppConfig {

    public abstract String getWebServer();

    @Override
    public boolean isExternalWebServer(Context context) {
        return PrefsHelper.getDefaultPrefs( context ).getBoolean("extSolution",false);
    }

    @Override
    public String getWebServer(Context context) {
        // A stored webServerHostAndPort preference takes precedence, and the subclass value from
        // getWebServer() applies only when that preference is absent.
        String webServer = PrefsHelper.getDefaultPrefs( context ).getString("webServerHostAndPort", null );
        if(webServer == null) {
            webServer = getWebServer();
        }
        return webServer;
    }

    /**
     * The preference is read as host:port and split on the colon, so a value such as host:9000
     * gives port 9000. With no stored value, the application configuration's default server is
     * used. A port that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public RegDeviceServer getRegDeviceServer(Context context) {
        RegDeviceServer regDeviceServer = null;
        RemoteControlApplication arcApp = (RemoteControlApplication)context.getApplicationContext();
        String hostAndPort = PrefsHelper.getDefaultPrefs( context ).getString("settingsRegDeviceServerHostAndPort", null );
        if(hostAndPort == null) {
            regDeviceServer = arcApp.getConfig().getDefaultRegDeviceServer();
        } else {
            String[] parts = hostAndPort.split(":");
            regDeviceServer = new RegDeviceServer(parts[0], Integer.parseInt(parts[1]));
        }

        return regDeviceServer;
    }

    @Override
    public String getCpCode() {
        return "nspro";
    }

    @Override
    public int[] getScreenVideoMode() {

        return null;
    }

    @Override
    public boolean useMouseCursor() {

        return false;
    }

    @Override
    public boolean useServicesHeartBeat() {

        return false;
    }

    @Override
    public boolean useMouseButtons() {

        return false;
    }

    @Override
    public boolean useFloatingCursorMode() {

        return true;
    }

    @Override
    public boolean useWifiOnly() {

        return false;
    }

    @Override
    public boolean isSingleSession() {

        return false;
    }

    @Override
    public String getControllerPackageName() {

        return null;
    }

    @Override
    public String[] getRemoteInputImeClassName() {
        return null;
    }

    @Override
    public ToolbarVisibility getToolbarVisibility() {
        return ToolbarVisibility.None;
    }
}
