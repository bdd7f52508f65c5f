/*
 * Binder interface the service uses to push events back to a client. The client implements Stub
 * and passes it through IARC.registerCallback, and the service side calls it through Proxy. Both
 * calls are one-way, so the caller does not wait and no reply is written or read. Code 1 carries
 * an event number, and code 2 carries an event number plus a map.
 */
package com.lanravex.android.arc.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IARCCallback extends IInterface {

    abstract class Stub extends Binder implements IARCCallback {
        public Stub() {
            this.attachInterface(this, "com.lanravex.android.arc.service.IARCCallback");
        }

        public static IARCCallback asInterface(IBinder iBinder) {
            IARCCallback iARCCallback;
            if (iBinder == null) {
                iARCCallback = null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("com.lanravex.android.arc.service.IARCCallback");
                iARCCallback = iInterface == null || !(iInterface instanceof IARCCallback) ? new Proxy(iBinder) : (IARCCallback) iInterface;
            }
            return iARCCallback;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * There is no writeNoException here because one-way calls have no reply parcel for the
         * caller to read.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lanravex.android.arc.service.IARCCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.lanravex.android.arc.service.IARCCallback");
                    this.onEvent(data.readInt());
                    break;
                case 2:
                    data.enforceInterface("com.lanravex.android.arc.service.IARCCallback");
                    // The map is read with this class's loader so that values of app classes
                    // inside it can be unparcelled.
                    onEventWithParams(data.readInt(), data.readHashMap(getClass().getClassLoader()));
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IARCCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onEvent(int event) throws RemoteException {
                // one-way call, no reply parcel
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARCCallback");
                    data.writeInt(event);
                    // FLAG_ONEWAY returns as soon as the transaction is queued, so the caller
                    // never waits on the client's onEvent.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onEventWithParams(int event, Map params) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARCCallback");
                    data.writeInt(event);
                    // Values must be types that Parcel.writeMap supports; the Stub reads them back
                    // with readHashMap.
                    data.writeMap(params);
                    this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public void onEvent(int event) throws RemoteException;
    public void onEventWithParams(int event, Map values) throws RemoteException;

}
