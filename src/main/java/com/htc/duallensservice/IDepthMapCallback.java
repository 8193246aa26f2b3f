/*
 * Defines a Binder callback that carries a target file path and an integer status across
 * processes. Stub.asInterface returns the local implementation when the binder lives in the same
 * process, and otherwise wraps it in Proxy. Proxy writes the interface token, then the string,
 * then the int into a Parcel and transacts. Stub.onTransact checks the token, reads the same
 * fields in the same order and calls the implementation, so both sides must keep that order.
 */
package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDepthMapCallback extends IInterface {
    void onDepthMapStatusNotification(String targetFile, int nStatus) throws RemoteException;

    static abstract class Stub extends Binder implements IDepthMapCallback {
        private final static java.lang.String DESCRIPTOR = "com.htc.duallensservice.IDepthMapCallback";
        static final int TRANSACTION_onDepthMapStatusNotification = (FIRST_CALL_TRANSACTION + 0);

        /**
         * Returns null for a null binder. The local lookup avoids a Parcel round trip when caller
         * and callee share a process.
         */
        public static IDepthMapCallback asInterface(IBinder obj){
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDepthMapCallback))) {
                return ((IDepthMapCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDepthMapStatusNotification: {
                    // Throws if the caller wrote a different interface token, so a mismatched
                    // transaction is rejected before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onDepthMapStatusNotification(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDepthMapCallback{
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onDepthMapStatusNotification(String targetFile, int nStatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(targetFile);
                    data.writeInt(nStatus);
                    // Flags 0 makes this a blocking call that waits for the reply, which is what
                    // lets readException rethrow an exception raised on the other side.
                    this.mRemote.transact(Stub.TRANSACTION_onDepthMapStatusNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are returned to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
