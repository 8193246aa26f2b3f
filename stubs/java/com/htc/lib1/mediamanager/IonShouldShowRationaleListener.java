package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for IonShouldShowRationaleListener of the media-manager client library: the permission-rationale callback that MMService calls back on the client (MediaManager implements its Stub). */
public interface IonShouldShowRationaleListener extends IInterface {
    void onShouldShowRationaleResult(boolean show) throws RemoteException;

    abstract class Stub extends Binder implements IonShouldShowRationaleListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonShouldShowRationaleListener";
        static final int TRANSACTION_onShouldShowRationaleResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonShouldShowRationaleListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonShouldShowRationaleListener) {
                return (IonShouldShowRationaleListener) iin;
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
                case TRANSACTION_onShouldShowRationaleResult: {
                    _p.enforceInterface(DESCRIPTOR);
                    boolean _a0 = _p.readInt() != 0;
                    this.onShouldShowRationaleResult(_a0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonShouldShowRationaleListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onShouldShowRationaleResult(boolean show) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeInt(show ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_onShouldShowRationaleResult, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
