package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for IMMPScanService of the media-manager client library: the binder interface of the media manager's scan service (MMPService implements its Stub). */
public interface IMMPScanService extends IInterface {
    int requestScanFile(long[] fileIds) throws RemoteException;

    abstract class Stub extends Binder implements IMMPScanService {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IMMPScanService";
        static final int TRANSACTION_requestScanFile = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMMPScanService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMMPScanService) {
                return (IMMPScanService) iin;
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
                case TRANSACTION_requestScanFile: {
                    _p.enforceInterface(DESCRIPTOR);
                    long[] _a0 = _p.createLongArray();
                    int _r = this.requestScanFile(_a0);
                    reply.writeNoException();
                    reply.writeInt(_r);
                    return true;
                }
            }
            return super.onTransact(code, _p, reply, flags);
        }

        private static class Proxy implements IMMPScanService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int requestScanFile(long[] fileIds) throws RemoteException {
                Parcel _p = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _p.writeInterfaceToken(DESCRIPTOR);
                    _p.writeLongArray(fileIds);
                    mRemote.transact(Stub.TRANSACTION_requestScanFile, _p, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    _p.recycle();
                }
            }
        }
    }
}
