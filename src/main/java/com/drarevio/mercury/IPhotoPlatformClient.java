/*
 * Binder plumbing for a single registerListener call. Stub runs on the serving side: onTransact
 * checks the interface token, turns the incoming binder back into a listener and calls the
 * implementation. asInterface returns the local object when the binder lives in this process, and
 * otherwise wraps the binder in Proxy. Proxy marshals the listener's binder and blocks in transact
 * until the reply arrives. Both sides must agree on DESCRIPTOR and on the transaction code.
 */
package com.drarevio.mercury;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the photo platform service that a client binds to; the client registers its
 * {@link IPhotoPlatformClientListener} to hear about platform events.
 */
public interface IPhotoPlatformClient extends IInterface {
  public void registerListener(IPhotoPlatformClientListener listener) throws RemoteException;

  abstract class Stub extends Binder implements IPhotoPlatformClient {
    private static final String DESCRIPTOR = "com.drarevio.mercury.IPhotoPlatformClient";
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, so a new method takes the next offset and
     * both sides must use it.
     */
    private static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 0;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IPhotoPlatformClient asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface finds an object only when attachInterface ran in this process, so
      // same-process callers skip parceling entirely.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IPhotoPlatformClient) {
        return (IPhotoPlatformClient) iin;
      }
      return new Proxy(obj);
    }

    @Override public IBinder asBinder() {
      return this;
    }

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
        RemoteException {
      switch (code) {
        // Answers the framework's query for this interface's descriptor.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }

        case TRANSACTION_registerListener: {
          // Throws SecurityException when the caller wrote a different interface token.
          data.enforceInterface(DESCRIPTOR);
          registerListener(IPhotoPlatformClientListener.Stub.asInterface(data.readStrongBinder()));
          // Lets the proxy's readException return normally.
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes fall back to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IPhotoPlatformClient {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override public IBinder asBinder() {
        return mRemote;
      }

      @Override public void registerListener(IPhotoPlatformClientListener listener) throws
          RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null listener goes over as a null binder, which the serving side's asInterface turns
          // back into null.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
          // Rethrows on this side an exception recorded in the reply.
          reply.readException();
        } finally {
          // Recycling in finally returns both parcels to the pool even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
