/*
 * Binder IPC contract through which a remote process pushes user, sync and link state changes to
 * this client. Proxy turns each call into a one-way Parcel transaction: it writes the interface
 * token, then the arguments. Stub.onTransact checks the token, reads the arguments in the same
 * order and calls the matching method on the local implementation. asInterface returns the local
 * object when the binder lives in this process and wraps it in a Proxy otherwise, so callers use
 * the same interface either way.
 */
package com.drarevio.mercury;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPhotoPlatformClientListener extends IInterface {
  public void onUserStateChanged(int state) throws RemoteException;
  public void onSyncStateChanged(boolean isSyncing) throws RemoteException;

  public void onLinkStateChanged(boolean isLinking, int serviceType) throws RemoteException;

  public void onLinkStateChangedWithId(
      int serviceType, String sourceId, int linkState) throws RemoteException;

  abstract class Stub extends Binder implements IPhotoPlatformClientListener {
    public Stub() {
      // Registering this object under the descriptor lets queryLocalInterface find it, so callers
      // in the same process skip parceling altogether.
      this.attachInterface(this, "com.drarevio.mercury.IPhotoPlatformClientListener");
    }

    public static IPhotoPlatformClientListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }

      IInterface iin = obj.queryLocalInterface("com.drarevio.mercury.IPhotoPlatformClientListener");
      if (iin != null && iin instanceof IPhotoPlatformClientListener) {
        return (IPhotoPlatformClientListener) iin;
      }

      return new Proxy(obj);
    }

    @Override public IBinder asBinder() {
      return this;
    }

    /**
     * Each case must read fields in exactly the order the matching Proxy method wrote them. Codes
     * not handled here go to Binder's default handling.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
        RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.drarevio.mercury.IPhotoPlatformClientListener");
          return true;
        }

        case TRANSACTION_onUserStateChanged: {
          data.enforceInterface("com.drarevio.mercury.IPhotoPlatformClientListener");
          int userState = data.readInt();
          onUserStateChanged(userState);
          return true;
        }

        case TRANSACTION_onSyncStateChanged: {
          data.enforceInterface("com.drarevio.mercury.IPhotoPlatformClientListener");
          // Booleans travel as ints, so any nonzero value counts as true, which matches the 1 or 0
          // the Proxy writes.
          boolean isSyncing = data.readInt() != 0;
          onSyncStateChanged(isSyncing);
          return true;
        }

        case TRANSACTION_onLinkStateChanged: {
          data.enforceInterface("com.drarevio.mercury.IPhotoPlatformClientListener");
          boolean isLinking = (0 != data.readInt());
          int serviceType = data.readInt();
          onLinkStateChanged(isLinking, serviceType);
          return true;
        }

        case TRANSACTION_onLinkStateChangedWithId: {
          data.enforceInterface("com.drarevio.mercury.IPhotoPlatformClientListener");
          int serviceType = data.readInt();
          String sourceId = data.readString();
          int linkState = data.readInt();
          onLinkStateChangedWithId(serviceType, sourceId, linkState);
          return true;
        }
      }

      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IPhotoPlatformClientListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override public IBinder asBinder() {
        return mRemote;
      }

      public void onUserStateChanged(int userState) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.drarevio.mercury.IPhotoPlatformClientListener");
          data.writeInt(userState);
          // FLAG_ONEWAY makes transact return without waiting for the receiver, so no reply Parcel
          // is passed and exceptions thrown by the receiver do not reach this caller.
          mRemote.transact(TRANSACTION_onUserStateChanged, data, null, FLAG_ONEWAY);
        } finally {
          // Recycling in finally returns the Parcel to the pool even when transact throws
          // RemoteException.
          data.recycle();
        }
      }

      public void onSyncStateChanged(boolean inSync) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.drarevio.mercury.IPhotoPlatformClientListener");
          data.writeInt((inSync) ? 1 : 0);
          mRemote.transact(TRANSACTION_onSyncStateChanged, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override public void onLinkStateChanged(boolean isLinking, int serviceType) throws
          RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.drarevio.mercury.IPhotoPlatformClientListener");
          data.writeInt((isLinking) ? 1 : 0);
          data.writeInt(serviceType);
          mRemote.transact(TRANSACTION_onLinkStateChanged, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      @Override
      public void onLinkStateChangedWithId(int serviceType, String sourceId, int linkState) throws
          RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.drarevio.mercury.IPhotoPlatformClientListener");
          data.writeInt(serviceType);
          // sourceId may be null; writeString encodes null and the Stub's readString restores it
          // as null.
          data.writeString(sourceId);
          data.writeInt(linkState);
          mRemote.transact(TRANSACTION_onLinkStateChangedWithId, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }

    /**
     * Stub and Proxy both dispatch on these consecutive codes, so a peer in another process must
     * use the same numbering; renumbering breaks the exchange with it.
     */
    private static final int TRANSACTION_onUserStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
    private static final int TRANSACTION_onSyncStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int TRANSACTION_onLinkStateChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_onLinkStateChangedWithId = IBinder.FIRST_CALL_TRANSACTION + 3;
  }
}
