package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/** Stand-in for IonExpandResultListener of the media-manager client library: the expand callback that MMService calls back on the client (MediaManager implements its Stub). */
public interface IonExpandResultListener extends IInterface {
    void onExpandResult(int taskId, List<MediaObject> mediaObjects, int mode, Bundle extras) throws RemoteException;
    void onExpandStatusChanged(int taskId, int state, Bundle extras) throws RemoteException;
    void onCollectionUpdated(int taskId, Collection collection, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IonExpandResultListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonExpandResultListener";
        static final int TRANSACTION_onExpandResult = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onExpandStatusChanged = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCollectionUpdated = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonExpandResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonExpandResultListener) {
                return (IonExpandResultListener) iin;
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
                case TRANSACTION_onExpandResult: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    List<MediaObject> _a1 = _p.createTypedArrayList(MediaObject.CREATOR);
                    int _a2 = _p.readInt();
                    Bundle _a3 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onExpandResult(_a0, _a1, _a2, _a3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onExpandStatusChanged: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    int _a1 = _p.readInt();
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onExpandStatusChanged(_a0, _a1, _a2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCollectionUpdated: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    Collection _a1 = (_p.readInt() != 0) ? Collection.CREATOR.createFromParcel(_p) : null;
                    Bundle _a2 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onCollectionUpdated(_a0, _a1, _a2);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonExpandResultListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onExpandResult(int taskId, List<MediaObject> mediaObjects, int mode, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeTypedList(mediaObjects);
                    _p.writeInt(mode);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onExpandResult, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void onExpandStatusChanged(int taskId, int state, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    _p.writeInt(state);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onExpandStatusChanged, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }

            @Override
            public void onCollectionUpdated(int taskId, Collection collection, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(taskId);
                    if (collection != null) { _p.writeInt(1); collection.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onCollectionUpdated, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
