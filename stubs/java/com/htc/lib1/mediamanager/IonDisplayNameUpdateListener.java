package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/** Stand-in for IonDisplayNameUpdateListener of the media-manager client library: the display-name callback that MMService calls back on the client (MediaManager implements its Stub). */
public interface IonDisplayNameUpdateListener extends IInterface {
    void onDisplayNameUpdated(int taskId, int level, List<CollectionName> names, Bundle extras) throws RemoteException;
    void onDisplayNameRetrieverStateChange(int taskId, int state) throws RemoteException;

    abstract class Stub extends Binder implements IonDisplayNameUpdateListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonDisplayNameUpdateListener";
        static final int TRANSACTION_onDisplayNameUpdated = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onDisplayNameRetrieverStateChange = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonDisplayNameUpdateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonDisplayNameUpdateListener) {
                return (IonDisplayNameUpdateListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel _p, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDisplayNameUpdated: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    List<CollectionName> _a2 = _p.createTypedArrayList(CollectionName.CREATOR);
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onDisplayNameUpdated(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisplayNameRetrieverStateChange: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    this.onDisplayNameRetrieverStateChange(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonDisplayNameUpdateListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDisplayNameUpdated(int taskId, int level, List<CollectionName> names, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeInt(level);
                    _p.writeTypedList(names);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onDisplayNameUpdated, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void onDisplayNameRetrieverStateChange(int taskId, int state) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onDisplayNameRetrieverStateChange, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
