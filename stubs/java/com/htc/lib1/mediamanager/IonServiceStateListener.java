package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for IonServiceStateListener of the media-manager client library: the service-filter callback registered with MMService (MediaManager implements its Stub). */
public interface IonServiceStateListener extends IInterface {
    void onFiltered(int shownServices, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IonServiceStateListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonServiceStateListener";
        static final int TRANSACTION_onFiltered = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonServiceStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonServiceStateListener) {
                return (IonServiceStateListener) iin;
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
                case TRANSACTION_onFiltered: {
                    _p.enforceInterface(DESCRIPTOR);
                    int _a0 = _p.readInt();
                    Bundle _a1 = (_p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(_p) : null;
                    this.onFiltered(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonServiceStateListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onFiltered(int shownServices, Bundle extras) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(shownServices);
                    if (extras != null) { _p.writeInt(1); extras.writeToParcel(_p, 0); } else { _p.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_onFiltered, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
