/*
 * Shows and edits connection settings kept in the default shared preferences: the web server's SSL
 * flag, host and port, and the device registration server address, plus usage access and Knox SDK
 * information. updateSummaries is the hub: it composes a URL from the stored SSL flag, host and
 * port, falling back to the configured web server URI, and shows it. It saves that URL under
 * "settingsWebServerInfo" and, when it differs from the configured URL, under
 * "webServerHostAndPort". onCreate must assign serverUri and the preference fields before
 * updateSummaries runs. Host, port and registration edits go through validating dialogs that store
 * the value and refresh the summaries. The SSL toggle is vetted in onPreferenceChange and
 * refreshed through onSharedPreferenceChanged.
 */
package com.lanravex.android.arc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanravex.android.arc.R.bool;
import com.lanravex.android.arc.R.layout;
import com.lanravex.android.arc.R.string;
import com.lanravex.android.arc.util.DensityUtil;
import com.lanravex.android.arc.util.PackageIntents;
import com.lanravex.android.arc.util.PermissionChecker;
import com.lanravex.android.arc.util.PrefsHelper;
import com.lanravex.android.arc.util.UiMessages;
import com.lanravex.android.arc.service.regdevice.DeviceRegistry;
import com.lanravex.android.arc.service.regdevice.RegDeviceService;
import com.lanravex.android.arc.service.regdevice.RegDeviceServer;

import java.util.regex.Pattern;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener , Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{

    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(SettingsFragment.class);
    static final Pattern IPV4_PATTERN = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    /**
     * Needs at least one dot-terminated label of 1 to 63 letters, digits or hyphens that neither
     * starts nor ends with a hyphen, then a top-level part of 2 to 6 letters. "example.com"
     * matches; "localhost" and "-a.com" do not.
     */
    static final Pattern HOSTNAME_PATTERN = Pattern.compile("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$");

    RemoteControlApplication appContext;
    Preference webServerInfoPref;
    CheckBoxPreference sslPref;
    Preference webServerHostPref;
    Preference webServerPortPref;
    Preference regDeviceHostPref;
    /**
     * Holds the last toast returned by UiMessages.showToast and is passed back into every
     * following call.
     */
    Toast toast;
    /**
     * Parsed from the configured web server URL in onCreate. It supplies the host, and port,
     * whenever none is stored, so it must be set before updateSummaries runs.
     */
    Uri serverUri;

    /**
     * Returns true only for whole numbers from 1 to 65535. "0", "70000" and "abc" (which fails
     * parsing) all show the same port-range toast and return false.
     */
    private boolean isValidPort(String value){
        boolean isValidPort = false;
        try {
            int port = Integer.parseInt(value);
            if(port <= 0 || port > 65535) {
                toast = UiMessages.showToast(getActivity(), string.settings_server_port_valid_limit_port_number, toast);
            }else {
               isValidPort = true;
            }
        }catch (Exception ex){
            toast = UiMessages.showToast(getActivity(), string.settings_server_port_valid_limit_port_number, toast);
        }
        return isValidPort;
    }

    private boolean isValidHost(String value, boolean isSsl){
        boolean isValidHost = false;
        if(isSsl && IPV4_PATTERN.matcher(value).matches()){
            toast = UiMessages.showToast(getActivity(), string.settings_server_host_valid_domain_host, toast);
        }else if(!IPV4_PATTERN.matcher(value).matches() && !HOSTNAME_PATTERN.matcher(value).matches()){
            toast = UiMessages.showToast(getActivity(), string.settings_server_host_valid_ipv4_or_domain, toast);
        }else{
            isValidHost = true;
        }
        return isValidHost;
    }

    /**
     * 호스트 포트 설정 정보 summary 업데이트
     */
    private void updateSummaries() {
        // A null host or port means the user never set one, and the value is taken from serverUri
        // instead.
        boolean ssl = PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("settingsWebServerSsl", false);
        String host = PrefsHelper.getDefaultPrefs(getActivity()).getString("settingsWebServerHost", null);
        String port = PrefsHelper.getDefaultPrefs(getActivity()).getString("settingsWebServerPort", null);
        String regdeviceHostAndPort = PrefsHelper.getDefaultPrefs(getActivity()).getString("settingsRegDeviceServerHostAndPort", null);

        String serverInfo = "";
        if(ssl) {
            serverInfo = "https://";
        }else {
            serverInfo = "http://";
        }

        // With no stored host, the host from the configured URL is both shown and used in the
        // composed URL.
        if(host == null){
            host = serverUri.getHost();
        }
        webServerHostPref.setSummary(host);
        serverInfo += host;

        // 포트의 정보가 설정되어 있지 않은 경우
        if(port == null){
            if(serverUri.getPort() != -1) {
                port = String.valueOf(serverUri.getPort());
                serverInfo += ":" + port;
            }else{
                if(ssl){
                    port = "443";
                } else {
                    port = "80";
                }
            }
        // 포트 정보가 설정되어 있는 경우
        } else {
            if(ssl && !port.equals("443")){
                serverInfo += ":" + port;
            } else if(!ssl && !port.equals("80")){
                serverInfo += ":" + port;
            }
        }
        webServerPortPref.setSummary(port);
        webServerInfoPref.setSummary(serverInfo);
        boolean hasAppDownloadHostPort = serverInfo.equals(appContext.getConfig().getWebServer()) ? false : true;

        // 설정된 값이 app.serverUrl 동일할 경우 webServerHostAndPort remove
        // 설정된 값이 app.serverUrl 동일하지 않을 경우 webServerHostAndPort 저장
        if(hasAppDownloadHostPort) {
            LOG.debug("saved. " + serverInfo);
            // settingsWebServerInfo is always written, and onCreate later reads it to decide
            // whether to resync SSL; webServerHostAndPort is kept only while the URL differs from
            // the config.
            PrefsHelper.putDefaultPref(getActivity(), "webServerHostAndPort", serverInfo);
            PrefsHelper.putDefaultPref(getActivity(), "settingsWebServerInfo", serverInfo);
        }else{
            LOG.debug("removed. settings web host and port.");
            // commit() writes synchronously, so the removal is stored before anything reads the
            // prefs again.
            PrefsHelper.getDefaultPrefs(getActivity()).edit().remove("webServerHostAndPort").commit();
            PrefsHelper.putDefaultPref(getActivity(), "settingsWebServerInfo", serverInfo);
        }
        RegDeviceServer connectionSetting = appContext.getConfig().getRegDeviceServer(appContext);
        regDeviceHostPref.setSummary(connectionSetting.host + ":" + connectionSetting.port);
    }

    /**
     * Undoes the registration made in onCreate; after this, SSL changes no longer refresh the
     * summaries.
     */
    void unregisterListener() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle ssis) {
        super.onCreate(ssis);
        appContext = (RemoteControlApplication) getActivity().getApplicationContext();
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Stays registered until unregisterListener runs; only changes to the SSL key are acted
        // on.
        prefs.registerOnSharedPreferenceChangeListener(this);

        PreferenceCategory regDeviceCategory = (PreferenceCategory) findPreference("settingsRegDeviceCategory");
        PreferenceCategory usageAccessCategory = (PreferenceCategory) findPreference("settingsEtcCategory");
        PreferenceCategory knoxCategory = (PreferenceCategory) findPreference("settingsKnoxCategory");
        webServerInfoPref = findPreference("settingsWebServerInfo");
        sslPref = (CheckBoxPreference)findPreference("settingsWebServerSsl");
        webServerHostPref = findPreference("settingsWebServerHost");
        webServerPortPref = findPreference("settingsWebServerPort");
        Preference konxSdkVersion = findPreference("settingsKonxSdkVersion");
        regDeviceHostPref = findPreference("settingsRegDeviceServerHostAndPort");
        Preference useageAccess = findPreference("settingsUsageAccess");

        boolean regDeviceEnabled = getResources().getBoolean(bool.reg_device_enabled);
        // Removing the category only takes it off screen; regDeviceHostPref is still found below
        // and gets a click listener.
        if(PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("extRegDeviceDisabled", false) || regDeviceEnabled == false){
            getPreferenceScreen().removePreference(regDeviceCategory);
        }

        // The usage access settings screen exists from Lollipop on, so older versions drop the
        // whole category.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            getPreferenceScreen().removePreference(usageAccessCategory);
        }else{
            useageAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if(PermissionChecker.hasUsageAccess(getActivity())){
                        Toast.makeText(getActivity(), getString(string.settings_granted_usage_access_msg), Toast.LENGTH_SHORT).show();
                    }else {
                        // Line breaks in the app name become spaces because the name is inserted
                        // twice into the alert text.
                        String remoteControlName = getString(string.app_name).replaceAll("\n", " ");
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(string.settings_granted_alert_usage_access_title)
                                .setMessage(String.format(getString(string.settings_granted_alert_usage_access_msg), remoteControlName, remoteControlName))
                                .setPositiveButton(string.settings_granted_usage_access_positive, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Opens the system Usage Access screen; the grant is
                                        // checked again on the next click, not on return.
                                        Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                                        startActivity(intent);
                                    }
                                }).create();
                        dialog.show();
                    }
                    return false;
                }
            });
        }

        boolean useSamsungSdk = PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("useInnerKnoxSdk", false);
        if(useSamsungSdk == false){
            getPreferenceScreen().removePreference(knoxCategory);
        }else{
            int sdkVersion = PrefsHelper.getDefaultPrefs(appContext).getInt("samsungEdmSdkVersion", -1);
            // -1 marks a missing stored version and shows an empty summary.
            konxSdkVersion.setSummary(sdkVersion == -1 ? "" : String.valueOf(sdkVersion));
        }

        sslPref.setOnPreferenceChangeListener(this);
        webServerHostPref.setOnPreferenceClickListener(this);
        webServerPortPref.setOnPreferenceClickListener(this);
        regDeviceHostPref.setOnPreferenceClickListener(this);

        serverUri = Uri.parse(appContext.getConfig().getWebServer());
        boolean isChanged = PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("settingsWebServerSslChanged", false);
        String beforeSummary = PrefsHelper.getDefaultPrefs(getActivity()).getString("settingsWebServerInfo", null);
        // Only on first use, when no summary was ever saved and the user never toggled SSL, does
        // the checkbox follow the config scheme: an "https" URL checks it and an "http" URL clears
        // it. After that, the stored choice wins.
        if(beforeSummary == null && isChanged == false) {
            if (serverUri.getScheme().startsWith("https")) {
                sslPref.setChecked(true);
            } else {
                sslPref.setChecked(false);
            }
            // Stored explicitly so that updateSummaries, which reads the flag from prefs, sees the
            // same value as the checkbox.
            PrefsHelper.putDefaultPref(getActivity(), "settingsWebServerSsl", sslPref.isChecked());
        }
        // Runs last, after serverUri and every preference field have been assigned.
        updateSummaries();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        LOG.debug("onPreferenceChange : " + preference.getKey());
        boolean result = false;

        // Only the SSL checkbox is registered with this listener; any other key returns false.
        if(preference.getKey().equals("settingsWebServerSsl")){
            Boolean isSsl = (Boolean)newValue;
            if(isSsl) {
                String host = PrefsHelper.getDefaultPrefs(getActivity()).getString("settingsWebServerHost", null);
                if(host == null){
                    host = serverUri.getHost();
                }
                // Turning SSL on with an IPv4 host, whether stored or taken from the config, is
                // refused: the toast shows, and returning false keeps the box unchecked. Turning
                // SSL off is never blocked.
                if(IPV4_PATTERN.matcher(host).matches()){
                    toast = UiMessages.showToast(getActivity(), string.settings_server_host_valid_domain_host, toast);
                    return false;
                }


            }
            LOG.debug("change : " + isSsl);
            // Records that the user chose SSL, which stops onCreate from resetting it from the
            // config scheme later.
            PrefsHelper.putDefaultPref(getActivity(), "settingsWebServerSslChanged", true);
            // Returning true lets the checkbox persist the value, which then reaches
            // onSharedPreferenceChanged and refreshes the summaries.
            result = true;
        }
        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Builds one edit dialog shared by the host, port and registration-server entries; other
        // keys show nothing, and the method returns false in every case.
        final String key = preference.getKey();

        int padding = DensityUtil.dpToPx(getActivity(), 10);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        layout.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The null listeners are replaced in onShow. A button handler set through the builder
        // would close the dialog even when validation fails; the replacement keeps it open so the
        // user can correct the text.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        if(key.equals("settingsWebServerHost")) {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefilled from the summary, which may hold the config host when none is stored, so
            // currentValue is whatever the user currently sees.
            final String currentValue = webServerHostPref.getSummary().toString();
            builder.setTitle(string.settings_server_host);
            input.setText(currentValue);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newValue = input.getText().toString();
                            // Empty or unchanged input closes the dialog without saving anything.
                            if(newValue.isEmpty()){
                                dialog.dismiss();
                            }else if(newValue.equals(currentValue)){
                                dialog.dismiss();
                            } else{
                                boolean ssl = PrefsHelper.getDefaultPrefs(getActivity()).getBoolean("settingsWebServerSsl", false);
                                // Checked against the current SSL setting, so an IPv4 host is
                                // rejected while SSL is on.
                                if(isValidHost(newValue, ssl)) {
                                    LOG.debug("change : " + newValue);
                                    PrefsHelper.putDefaultPref(getActivity(), key, newValue);
                                    updateSummaries();
                                    webServerHostPref.setSummary(newValue);
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                }
            });
            dialog.show();
        } else if(key.equals("settingsWebServerPort")){
            // The number input type limits the keyboard to digits, but isValidPort still enforces
            // the 1 to 65535 range.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            final String currentValue = webServerPortPref.getSummary().toString();
            builder.setTitle(string.settings_server_port);
            input.setText(currentValue);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newValue = input.getText().toString();
                            if (newValue.isEmpty()) {
                                dialog.dismiss();
                            } else if (newValue.equals(currentValue)) {
                                dialog.dismiss();
                            } else {
                                if (isValidPort(newValue)) {
                                    LOG.debug("change : " + newValue);
                                    PrefsHelper.putDefaultPref(getActivity(), key, newValue);
                                    updateSummaries();
                                    webServerPortPref.setSummary(newValue);
                                    dialog.dismiss();
                                }
                            }
                        }
                    });
                }
            });
            dialog.show();
        } else if(key.equals("settingsRegDeviceServerHostAndPort")){
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            final String currentValue = regDeviceHostPref.getSummary().toString();
            builder.setTitle(string.settings_regdevice_server_addr_title);
            input.setText(currentValue);
            builder.setView(layout);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newValue = input.getText().toString();
                            if (newValue.isEmpty()) {
                                dialog.dismiss();
                            } else if (newValue.equals(currentValue)) {
                                dialog.dismiss();
                            } else {
                                String hostAndPort[] = newValue.split(":");
                                if(hostAndPort != null && hostAndPort.length == 2){
                                    String host = hostAndPort[0];
                                    String port = hostAndPort[1];

                                    // The host is validated as if SSL were off, so an IPv4 address
                                    // is allowed here. The port is checked only when the host
                                    // passes, so at most one toast appears.
                                    if (isValidHost(host, false) && isValidPort(port)) {
                                        LOG.debug("change : " + newValue);
                                        PrefsHelper.putDefaultPref(getActivity(), key, newValue);
                                        updateSummaries();
                                        regDeviceHostPref.setSummary(newValue);
                                        dialog.dismiss();
                                        // A registered device restarts its registration service to
                                        // use the new address; the "reLogin" extra is added only
                                        // when the service is already running.
                                        if (DeviceRegistry.isRegistered(getActivity())) {
                                            Intent intent = new Intent(getActivity(), RegDeviceService.class);
                                            if(PackageIntents.isServiceRunning(getActivity(), RegDeviceService.class.getName())){
                                                intent.putExtra("reLogin", true);
                                            }
                                            // The support-library helper falls back to
                                            // startService on versions before Oreo.
                                            android.support.v4.content.ContextCompat.startForegroundService(getActivity(), intent);
                                        }
                                    }
                                } else {
                                    toast = UiMessages.showToast(getActivity(), string.settings_regdevice_server_addr_valid_msg, toast);
                                }
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the SSL key refreshes the summaries here; host, port and registration edits call
        // updateSummaries themselves after saving.
        if(key.equals("settingsWebServerSsl")){
            LOG.debug("onSharedPreferenceChanged : " + key);
            updateSummaries();
        }
    }
}
