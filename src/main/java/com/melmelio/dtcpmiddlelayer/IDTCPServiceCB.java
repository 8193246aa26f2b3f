/*
 * Defines a Binder callback with three notifications: read progress, service events and start
 * completion. Stub.asInterface turns an IBinder into either the local object or a Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel and sends a one-way
 * transaction. On the receiving side, Stub.onTransact checks the token, reads the arguments back
 * in the same order and calls the implementation.
 */
package com.melmelio.dtcpmiddlelayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDTCPServiceCB extends IInterface {
    public abstract void onReadByteNotify(long id, long start, int size)
            throws RemoteException;

    public abstract void onServiceEventNotify(int type, int value)
            throws RemoteException;

    public abstract void onServiceStartComplete() throws RemoteException;

    public abstract static class Stub extends Binder implements
            IDTCPServiceCB {
        /**
         * The same token is written first in every Proxy call and checked by enforceInterface, so
         * both sides must use the identical string.
         */
        private static final String DESCRIPTOR =
                "com.melmelio.dtcpmiddlelayer.IDTCPServiceCB";
        /**
         * These codes do not follow declaration order: start completion is 2 and event notify is
         * 3. The literals in onTransact and Proxy must match them.
         */
        static final int TRANSACTION_onReadByteNotify = 1;
        static final int TRANSACTION_onServiceEventNotify = 3;
        static final int TRANSACTION_onServiceStartComplete = 2;

        public Stub() {
            // Attaching here lets queryLocalInterface return this object to callers in the same
            // process.
            this.attachInterface(((IInterface) this), DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process binder gives the object itself, so calls skip
         * parceling. Anything else is wrapped in a Proxy.
         */
        public static IDTCPServiceCB asInterface(IBinder obj) {
            IDTCPServiceCB callback;
            if (obj == null) {
                callback = null;
            } else {
                Object local = obj.queryLocalInterface(DESCRIPTOR);
                if (local == null || !(local instanceof IDTCPServiceCB)) {
                    callback = new Proxy(obj);
                } else {
                    callback = ((IDTCPServiceCB) local);
                }
            }

            return callback;
        }

        public IBinder asBinder() {
            return ((IBinder) this);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean handled = true;
            switch (code) {
                case 1: {
                    // enforceInterface throws a SecurityException if the leading token is not
                    // DESCRIPTOR, so the arguments are never read from a foreign parcel.
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read as long, long, int, which matches the order the Proxy
                    // writes id, start and size.
                    this.onReadByteNotify(data.readLong(), data.readLong(),
                            data.readInt());
                    break;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onServiceStartComplete();
                    break;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Type is read first and value second, matching the Proxy's write order.
                    this.onServiceEventNotify(data.readInt(), data.readInt());
                    break;
                }
                case 1598968902: {
                    // This case answers a descriptor query by writing the descriptor into the
                    // reply.
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                default: {
                    // Unknown codes fall back to Binder's default handling, which decides the
                    // return value.
                    handled = super.onTransact(code, data, reply, flags);
                }
            }

            return handled;
        }

        /**
         * Stands in for a remote implementation; it only forwards calls and never runs callback
         * code in this process.
         */
        private static class Proxy implements IDTCPServiceCB {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                super();
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onReadByteNotify(long id, long start, int size)
                    throws RemoteException {
                // The parcel comes from a pool and is recycled in finally, even when transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(id);
                    data.writeLong(start);
                    data.writeInt(size);
                    // There is no reply parcel, and flag 1 is Binder's one-way flag, so the call
                    // returns without waiting and nothing comes back from the remote side.
                    this.mRemote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void onServiceStartComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the token is sent, because this notification has no arguments.
                    this.mRemote.transact(2, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            public void onServiceEventNotify(int type, int value)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(type);
                    data.writeInt(value);
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
