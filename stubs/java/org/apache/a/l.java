/*
 * Stand-in for the logging library the app names under its obfuscated form org.apache.a.l:
 * a small logger that hands every call on to android.util.Log.
 */
package org.apache.a;

import android.util.Log;

public class l {

    private final String tag;

    private l(String tag) {
        this.tag = tag;
    }

    public static l a(Class<?> cls) {
        return new l(cls.getSimpleName());
    }

    public void a(Object message) { Log.d(tag, String.valueOf(message)); }

    public void a(Object message, Throwable t) { Log.d(tag, String.valueOf(message), t); }

    public void b(Object message) { Log.e(tag, String.valueOf(message)); }

    public void b(Object message, Throwable t) { Log.e(tag, String.valueOf(message), t); }

    public void c(Object message) { Log.i(tag, String.valueOf(message)); }

    public void c(Object message, Throwable t) { Log.i(tag, String.valueOf(message), t); }

    public void d(Object message) { Log.w(tag, String.valueOf(message)); }

    public void d(Object message, Throwable t) { Log.w(tag, String.valueOf(message), t); }
}
