/*
 * Binder interface for a remote-control service. A client gets an IARC through Stub.asInterface,
 * and Proxy marshals each call into a Parcel under a fixed transaction code and sends it to the
 * service's Stub. Stub's onTransact reads the arguments back and calls the matching abstract
 * method. Codes run from 1 to 10, and both sides must agree on each code and on the order of the
 * values written and read, so changing one side alone breaks the call. Callbacks travel as
 * IARCCallback binders in both registration calls.
 */
package com.lanravex.android.arc.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IARC extends IInterface {

    /**
     * Service side: a subclass implements the ten methods, and the constructor registers this
     * object under the interface descriptor so that queryLocalInterface finds it within the same
     * process.
     */
    abstract class Stub extends Binder implements IARC {
        public Stub() {
            this.attachInterface(this, "com.lanravex.android.arc.service.IARC");
        }

        /**
         * Returns null for a null binder, the local object itself when the binder lives in this
         * process and implements IARC, and otherwise a Proxy that forwards calls across processes.
         */
        public static IARC asInterface(IBinder iBinder) {
            IARC iARC;
            if (iBinder == null) {
                iARC = null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("com.lanravex.android.arc.service.IARC");
                iARC = iInterface == null || !(iInterface instanceof IARC) ? new IARC.Stub.Proxy(iBinder) : (IARC) iInterface;
            }
            return iARC;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatch table: 1 registerCallback, 2 unregisterCallback, 3 getValue, 4 start, 5 stop, 6
         * pause, 7 setMode, 8 openPath, 9 sendPair, 10 reset. Each known code first checks the
         * interface token the Proxy wrote, then writes a no-exception header so the caller's
         * readException succeeds before any result is read.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch (code) {
                default:
                    // Unknown codes go to Binder's own handling.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                // Answers the descriptor query used to identify the interface.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lanravex.android.arc.service.IARC");
                    break;
                case 1:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    // The binder read here is wrapped through IARCCallback.Stub.asInterface, so a
                    // null binder reaches the implementation as a null callback.
                    this.registerCallback(IARCCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.unregisterCallback(IARCCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    int value = this.getValue();
                    reply.writeNoException();
                    // The result follows the no-exception header, matching the Proxy's
                    // readException followed by readInt.
                    reply.writeInt(value);
                    break;
                case 4:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.start();
                    reply.writeNoException();
                    break;
                case 5:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.stop();
                    reply.writeNoException();
                    break;
                case 6:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.pause();
                    reply.writeNoException();
                    break;
                case 7:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.setMode(data.readInt());
                    reply.writeNoException();
                    break;
                case 8:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.openPath(data.readString());
                    reply.writeNoException();
                    break;
                case 9:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    // Both strings are read in the order the Proxy wrote them: token first, then
                    // value.
                    this.sendPair(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                case 10:
                    data.enforceInterface("com.lanravex.android.arc.service.IARC");
                    this.reset();
                    reply.writeNoException();
                    break;
            }
            return handled;
        }

        /**
         * Client side: each method obtains a data Parcel and a reply Parcel, writes the descriptor
         * token and the arguments, and blocks in transact with flags 0 until the service replies.
         * Both parcels are recycled in finally, even if the call throws.
         */
        private static class Proxy implements IARC {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sent under code 3 with no arguments beyond the token.
             */
            public int getValue() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    this.remote.transact(3, data, reply, 0);
                    // Rethrows any exception reported by the service before the int result is
                    // read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the single string under code 8.
             */
            public void openPath(String protocol) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    data.writeString(protocol);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerCallback(IARCCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    // A null callback is sent as a null binder rather than failing on asBinder.
                    IBinder iBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * token and value must be written in this order to match the Stub's two readString
             * calls.
             */
            public void sendPair(String token, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    data.writeString(token);
                    data.writeString(value);
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the mode as a single int under code 7.
             */
            public void setMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    data.writeInt(mode);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Uses code 2 with the same binder encoding as registerCallback, so the service
             * receives the callback as a binder just as it does in registration.
             */
            public void unregisterCallback(IARCCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanravex.android.arc.service.IARC");
                    IBinder iBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(iBinder);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * Returns the int the service writes in reply to code 3.
     */
    public int getValue() throws RemoteException;

    public void setMode(int mode) throws RemoteException;

    public void registerCallback(IARCCallback callback) throws RemoteException;

    public void openPath(String protocol) throws RemoteException;

    public void sendPair(String token, String value) throws RemoteException;

    public void start() throws RemoteException;

    public void unregisterCallback(IARCCallback callback) throws RemoteException;

    public void stop() throws RemoteException;

    public void pause() throws RemoteException;

    public void reset() throws RemoteException;
}
