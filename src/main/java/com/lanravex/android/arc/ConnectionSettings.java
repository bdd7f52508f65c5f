/*
 * Plain data holder: a version number plus five Entry slots, each carrying one int, with no
 * behaviour.
 */
package com.lanravex.android.arc;

public class ConnectionSettings {
    public static class Entry {
        public int value;
    }
    public int version;
    public Entry primaryEntry;
    public Entry secondaryEntry;
    public Entry tertiaryEntry;
    public Entry quaternaryEntry;
    public Entry fallbackEntry;
}
