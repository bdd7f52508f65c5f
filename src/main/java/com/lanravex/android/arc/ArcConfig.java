/*
 * Answers AppConfig from fixed values and from this app's resources. Most feature switches are
 * constants, and the addresses come from string resources read on each call. The server URL and
 * the server URI are both the web server address, and callers append request paths to it. The
 * relay host and port are the only state held; they stay in plain fields between
 * setRelayHost/setRelayPort and the getters that startControl reads.
 */
package com.lanravex.android.arc;

import android.content.Context;

import com.lanravex.android.arc.service.regdevice.RegDeviceServer;
import com.lanravex.android.arc.util.ConnectionConfig;

/**
 * The app's own solution config. The default web server address is the string resource
 * default_web_server; the "webServerHostAndPort" setting overrides it.
 */
public class ArcConfig extends SolutionConfigBase {

    /**
     * The Context handed in at construction; RemoteControlApplication passes itself, so resources
     * and the package name come from the application.
     */
    private final Context context;
    /**
     * Null and 0 until the setters run; nothing here resets them between sessions.
     */
    private String relayHost;
    private int relayPort;

    public ArcConfig(Context context) {
        this.context = context;
    }

    @Override
    public String getWebServer() {
        // Read from resources on every call, with no caching.
        return context.getString(R.string.default_web_server);
    }

    @Override
    public String getServerUrl(Context context) {
        // Same string as getWebServer(context). Callers append paths to it, e.g.
        // "/external/getMobileBinary.do" in ModuleLoader.
        return getWebServer(context);
    }

    @Override
    public String getWebServerUri(Context context) {
        // Also the plain web server address, so URL and URI are always equal here.
        return getWebServer(context);
    }

    @Override
    public ConnectionConfig[] getWebServers(Context context) {
        // Left entirely to ConnectionConfig.load.
        return ConnectionConfig.load(context);
    }

    @Override
    public RegDeviceServer getDefaultRegDeviceServer() {
        // The resource must have the form host:port. Without a colon, parts[1] throws
        // ArrayIndexOutOfBoundsException. A non-numeric port throws NumberFormatException. Text
        // after a second colon is ignored.
        String[] parts = context.getString(R.string.default_reg_device_server).split(":");
        return new RegDeviceServer(parts[0], Integer.parseInt(parts[1]));
    }

    @Override
    public String getNoticeCpCode() {
        return null;
    }

    @Override
    public boolean isCpCodeFixed(Context context) {
        return false;
    }

    @Override
    public void setRelayHost(String relayHost) {
        this.relayHost = relayHost;
    }

    @Override
    public String getRelayHost() {
        return relayHost;
    }

    @Override
    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    @Override
    public int getRelayPort() {
        return relayPort;
    }

    @Override
    public boolean isSecureScreen() {
        return false;
    }

    @Override
    public boolean isIntegration() {
        return false;
    }

    @Override
    public boolean isExternalCore() {
        return false;
    }

    @Override
    public boolean isSolution() {
        return false;
    }

    @Override
    public boolean isScreenBlockEnabled() {
        return true;
    }

    @Override
    public boolean isNetworkDenied(Context context) {
        return false;
    }

    @Override
    public boolean isDeviceInfoRequestEnabled() {
        return false;
    }

    @Override
    public boolean isBuildExecutable() {
        return true;
    }

    @Override
    public boolean isUserSelectSupported() {
        // Both this and isUserSelectEnabled read the same boolean resource, so they always agree.
        return context.getResources().getBoolean(R.bool.user_select_supported);
    }

    @Override
    public boolean isUserSelectEnabled() {
        return context.getResources().getBoolean(R.bool.user_select_supported);
    }

    @Override
    public boolean isSecondaryStorageEnabled() {
        return false;
    }

    @Override
    public boolean isRootCheckEnabled() {
        return false;
    }

    @Override
    public boolean isManufacturerBypass() {
        return false;
    }

    @Override
    public boolean isFingerPrintCheck() {
        return false;
    }

    @Override
    public boolean isAllowSelfSignedSsl() {
        return true;
    }

    @Override
    public RequestInfo getRequestInfo() {
        // Null means callers get no layout override for the request screen.
        return null;
    }

    @Override
    public RemoteControlSettings getRemoteControlSettings() {
        return null;
    }

    @Override
    public String getSamsungMainPackage() {
        return "com.lanravex.android.arc.samsung";
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public String getBypassManufacturer() {
        return null;
    }

    @Override
    public String getIntegrationPackageName() {
        return null;
    }

    @Override
    public String getLocalPackageName() {
        // Both package lookups answer this app's own package name.
        return context.getPackageName();
    }

    @Override
    public String getMonitorMainPackage() {
        return context.getPackageName();
    }

    @Override
    public String getUpdateCheckOverride() {
        return null;
    }

    @Override
    public int getInstallType() {
        // 1 is not the market value 2, so ModuleCallback.requestInstall treats a core install as a
        // download.
        return 1;
    }

    @Override
    public int getSamsungInstallType() {
        return 1;
    }

    @Override
    public int getFixedOrientation() {
        // -1 as the fixed orientation, the same start value as RemoteControlSettings.orientation.
        return -1;
    }

    @Override
    public int[] getRotationMapping() {
        // Null, so per AppConfig the display rotation is used directly.
        return null;
    }
}
