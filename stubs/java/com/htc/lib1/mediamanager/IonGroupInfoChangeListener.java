package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/** Stand-in for IonGroupInfoChangeListener of the media-manager client library: the grouping callback that MMService calls back on the client (MediaManager implements its Stub). */
public interface IonGroupInfoChangeListener extends IInterface {
    void onGroupUpdated(int taskId, List<Collection> collections, int mode, int level, Bundle extras) throws RemoteException;
    void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IonGroupInfoChangeListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonGroupInfoChangeListener";
        static final int TRANSACTION_onGroupUpdated = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onGroupStatusChanged = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonGroupInfoChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonGroupInfoChangeListener) {
                return (IonGroupInfoChangeListener) iin;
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
                case TRANSACTION_onGroupUpdated: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    List<Collection> _a1 = _p.createTypedArrayList(Collection.CREATOR);
                    int _a2 = _p.readInt();
                    int _a3 = _p.readInt();
                    Bundle _a4 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onGroupUpdated(_a0, _a1, _a2, _a3, _a4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGroupStatusChanged: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    int _a2 = _p.readInt();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onGroupStatusChanged(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonGroupInfoChangeListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGroupUpdated(int taskId, List<Collection> collections, int mode, int level, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeTypedList(collections);
                    _p.writeInt(mode);
                    _p.writeInt(level);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onGroupUpdated, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeInt(state);
                    _p.writeInt(level);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onGroupStatusChanged, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
