/*
 * Tests set config before starting screens and clear it afterwards, because the static outlives
 * each test.
 */
package com.lanravex.android.arc;

/** The application with a config a test chooses. */
public class ConfiguredApp extends RemoteControlApplication {

    static AppConfig config;

    @Override
    public AppConfig getConfig() {
        return config != null ? config : super.getConfig();
    }
}
