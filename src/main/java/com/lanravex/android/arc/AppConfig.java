/*
 * Declares every setting the app reads from a solution config: server addresses, the
 * registered-device server, feature switches, package names, install types and orientation.
 * Methods that take a Context may consult stored settings or resources, while the others answer
 * from the implementation alone. The relay host and port are the only values written through the
 * interface. They are set before a session starts and read back by
 * RemoteControlApplication.startControl when it opens the control connection.
 */
package com.lanravex.android.arc;

import android.content.Context;

import com.lanravex.android.arc.service.regdevice.RegDeviceServer;
import com.lanravex.android.arc.util.ConnectionConfig;

/**
 * What the app reads of its solution's configuration. SolutionConfigBase holds the shared defaults;
 * one concrete config is created by RemoteControlApplication.
 */
public interface AppConfig {

    /**
     * ArcConfig does not override getToolbarVisibility, so the value comes from
     * SolutionConfigBase.
     */
    enum ToolbarVisibility { None, Show }

    /** A layout that replaces one of the app's own. */
    class LayoutRef {
        /**
         * An Android layout resource id.
         */
        public int layoutId;
    }

    class RequestInfo {
        /**
         * ArcConfig returns no RequestInfo at all, so callers must allow for a null here.
         */
        public LayoutRef layout;
    }

    class RemoteControlSettings {
        /**
         * Starts at -1, the same value ArcConfig.getFixedOrientation returns.
         */
        public int orientation = -1;
        public LayoutRef connectLayout;
        public LayoutRef toastLayout;
    }

    boolean isExternalWebServer(Context context);

    /** The web server address: the "webServerHostAndPort" setting, else getWebServer(). */
    String getWebServer(Context context);

    String getWebServer();

    String getServerUrl(Context context);

    String getWebServerUri(Context context);

    /**
     * Every configured web server, as opposed to the single address getWebServer picks.
     */
    ConnectionConfig[] getWebServers(Context context);

    /**
     * The server actually used, which may differ from getDefaultRegDeviceServer when a setting
     * overrides it.
     */
    RegDeviceServer getRegDeviceServer(Context context);

    /** The registered-device server used when no setting overrides it. */
    RegDeviceServer getDefaultRegDeviceServer();

    String getCpCode();

    String getNoticeCpCode();

    boolean isCpCodeFixed(Context context);

    int[] getScreenVideoMode();

    boolean useMouseCursor();

    boolean useServicesHeartBeat();

    boolean useMouseButtons();

    boolean useFloatingCursorMode();

    boolean useWifiOnly();

    boolean isSingleSession();

    String getControllerPackageName();

    /**
     * An array, so more than one input-method class can be named.
     */
    String[] getRemoteInputImeClassName();

    ToolbarVisibility getToolbarVisibility();

    /** Relay host of the session being started. */
    void setRelayHost(String relayHost);

    String getRelayHost();

    /** Relay port of the session being started. */
    void setRelayPort(int relayPort);

    int getRelayPort();

    boolean isSecureScreen();

    boolean isIntegration();

    boolean isExternalCore();

    boolean isSolution();

    boolean isScreenBlockEnabled();

    boolean isNetworkDenied(Context context);

    boolean isDeviceInfoRequestEnabled();

    boolean isBuildExecutable();

    boolean isUserSelectSupported();

    boolean isUserSelectEnabled();

    boolean isSecondaryStorageEnabled();

    boolean isRootCheckEnabled();

    boolean isManufacturerBypass();

    boolean isFingerPrintCheck();

    boolean isAllowSelfSignedSsl();

    RequestInfo getRequestInfo();

    RemoteControlSettings getRemoteControlSettings();

    String getSamsungMainPackage();

    String getManufacturer();

    String getBypassManufacturer();

    String getIntegrationPackageName();

    String getLocalPackageName();

    String getMonitorMainPackage();

    String getUpdateCheckOverride();

    int getInstallType();

    int getSamsungInstallType();

    int getFixedOrientation();

    /** Rotation index per display rotation (0, 90, 180, 270), or null to use the rotation itself. */
    int[] getRotationMapping();
}
