package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for IonGrantPermissionListener of the media-manager client library: the permission-grant callback that MMService calls back on the client (MediaManager implements its Stub). */
public interface IonGrantPermissionListener extends IInterface {
    void onGrantPermissionResult(String[] permissions, int[] grantResults) throws RemoteException;

    abstract class Stub extends Binder implements IonGrantPermissionListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonGrantPermissionListener";
        static final int TRANSACTION_onGrantPermissionResult = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonGrantPermissionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IonGrantPermissionListener) {
                return (IonGrantPermissionListener) iin;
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
                case TRANSACTION_onGrantPermissionResult: {
                    _p.enforceInterface(DESCRIPTOR);
                    String[] _a0 = _p.createStringArray();
                    int[] _a1 = _p.createIntArray();
                    this.onGrantPermissionResult(_a0, _a1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IonGrantPermissionListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onGrantPermissionResult(String[] permissions, int[] grantResults) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeStringArray(permissions);
                    _p.writeIntArray(grantResults);
                    mRemote.transact(Stub.TRANSACTION_onGrantPermissionResult, _p, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
