/*
 * Checks that every IARC and IARCCallback method survives marshalling through its Proxy into its
 * Stub. remote() wraps each stub in a bare Binder, so asInterface finds no local interface and
 * returns the Proxy, whose transactions are forwarded to the stub. Each stub records its calls
 * into a list, and the test compares that list with the expected order and values.
 */
package com.lanravex.android.arc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IARCTest {

    /** A binder with no local interface, so asInterface wraps it in the Proxy; it hands transactions to the stub. */
    private static IBinder remote(final Binder stub) {
        // A plain Binder has no interface attached, so queryLocalInterface gives null and
        // asInterface must build a Proxy; onTransact hands the parcels on to the stub's transact,
        // which runs the stub's own onTransact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void everyIarcCallReachesTheStubThroughTheProxy() throws Exception {
        final List<Object> calls = new ArrayList<>();
        IARCCallback callback = new IARCCallback.Stub() {
            public void onEvent(int event) { }
            public void onEventWithParams(int event, Map values) { }
        };
        IARC.Stub stub = new IARC.Stub() {
            public int getValue() { calls.add("getValue"); return 42; }
            public void setMode(int mode) { calls.add("setMode " + mode); }
            public void registerCallback(IARCCallback cbl) { calls.add(cbl); }
            public void openPath(String protocol) { calls.add("openPath " + protocol); }
            public void sendPair(String token, String value) { calls.add("sendPair " + token + "=" + value); }
            public void start() { calls.add("start"); }
            // Records a marker for null, so the list shows that a null callback arrived as null.
            public void unregisterCallback(IARCCallback cbl) { calls.add(cbl == null ? "unregister null" : cbl); }
            public void stop() { calls.add("stop"); }
            public void pause() { calls.add("pause"); }
            public void reset() { calls.add("reset"); }
        };
        IARC proxy = IARC.Stub.asInterface(remote(stub));
        // Confirms the Proxy path was taken; a local Stub would be called directly with no parcels
        // involved.
        assertFalse(proxy instanceof IARC.Stub);

        proxy.registerCallback(callback);
        proxy.unregisterCallback(null);
        assertEquals(42, proxy.getValue());
        proxy.start();
        proxy.stop();
        proxy.pause();
        proxy.setMode(3);
        proxy.openPath("tcp");
        proxy.sendPair("token", "value");
        proxy.reset();
        // The first entry expects the very callback object to come out of the parcel, not a proxy
        // of it, and the order must match the calls above.
        assertEquals(Arrays.asList(callback, "unregister null", "getValue", "start", "stop", "pause",
                "setMode 3", "openPath tcp", "sendPair token=value", "reset"), calls);
    }

    @Test
    public void callbackEventsReachTheStubThroughTheProxy() throws Exception {
        final List<Object> calls = new ArrayList<>();
        IARCCallback stub = new IARCCallback.Stub() {
            public void onEvent(int event) { calls.add(event); }
            public void onEventWithParams(int event, Map values) { calls.add(event + " " + values); }
        };
        // The cast works because IARCCallback.Stub extends Binder.
        IARCCallback proxy = IARCCallback.Stub.asInterface(remote((Binder) stub));
        assertFalse(proxy instanceof IARCCallback.Stub);

        Map<String, Object> params = new HashMap<>();
        params.put("width", 720);
        proxy.onEvent(7);
        proxy.onEventWithParams(8, params);
        // The map crosses the parcel; "8 {width=720}" is HashMap's toString for the single entry.
        assertEquals(Arrays.asList(7, "8 {width=720}"), calls);
    }
}
