// Stand-in for the vendor backup progress callback binder interface (only its Stub.asInterface is used).
package com.htc.lib1.frisbee;

import android.os.IBinder;
import android.os.IInterface;

public interface IProgressCallback extends IInterface {
    abstract class Stub extends android.os.Binder implements IProgressCallback {
        private static final String DESCRIPTOR = "com.htc.lib1.frisbee.IProgressCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProgressCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IProgressCallback) {
                return (IProgressCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IProgressCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
