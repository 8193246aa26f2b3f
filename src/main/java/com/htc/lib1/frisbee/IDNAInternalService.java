/*
 * Declares a Binder interface whose nested Stub receives transactions, checks the interface
 * descriptor, reads arguments from the request Parcel in a fixed order, calls one of six abstract
 * methods and writes the result into the reply. Transaction codes 1 to 6 map to performBackup,
 * performRestore, setCallback, onCancel, getEstimateSize and needExternalStorage in turn, so the
 * caller must use the same codes and argument layout.
 */
package com.htc.lib1.frisbee;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IDNAInternalService extends IInterface
{
    /**
     * Concrete subclasses supply the six abstract methods, while this class handles all
     * unmarshalling and reply writing.
     */
    public abstract class Stub extends Binder implements IDNAInternalService
    {
        public Stub()
        {
            // Registering under the descriptor string ties this object to the same name that each
            // case checks with enforceInterface, so a caller using a different descriptor is
            // rejected there.
            attachInterface(this, "com.htc.lib1.frisbee.IDNAInternalService");
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Returns true for the codes handled here; any other code is passed to Binder.onTransact,
         * and its result is returned instead.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException
        {
            boolean handled = true;
            switch (code)
            {
            default:
                handled = super.onTransact(code, parcel, reply, flags);
                break;

            // INTERFACE_TRANSACTION: report the interface descriptor
            case 1598968902:
                reply.writeString("com.htc.lib1.frisbee.IDNAInternalService");
                break;

            case 1:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                ParcelFileDescriptor backupData = null;
                // Each nullable descriptor is preceded by an int flag, where zero means null and
                // any other value means a ParcelFileDescriptor follows, so the caller must write
                // the flag before the descriptor.
                if (parcel.readInt() != 0)
                    backupData = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                ParcelFileDescriptor backupState = null;
                if (parcel.readInt() != 0)
                    backupState = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                int backupResult = performBackup(backupData, backupState);
                // The no-exception header is written before the result because the caller reads
                // that header first and only then the returned value.
                reply.writeNoException();
                reply.writeInt(backupResult);
                break;

            case 2:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                ParcelFileDescriptor restoreData = null;
                if (parcel.readInt() != 0)
                    restoreData = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                // The plain int sits between the two flagged descriptors, so the request layout is
                // flag, data, int, flag, state, and any shift in that order misreads every later
                // field.
                int restoreArg = parcel.readInt();
                ParcelFileDescriptor restoreState = null;
                if (parcel.readInt() != 0)
                    restoreState = android.os.ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
                int restoreResult = performRestore(restoreData, restoreArg, restoreState);
                reply.writeNoException();
                reply.writeInt(restoreResult);
                break;

            case 3:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                // A null binder in the parcel gives a null callback here, so setCallback must
                // accept null.
                IProgressCallback progressCallback = IProgressCallback.Stub.asInterface(parcel.readStrongBinder());
                setCallback(progressCallback);
                reply.writeNoException();
                break;

            case 4:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                onCancel();
                reply.writeNoException();
                break;

            case 5:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                long estimateSize = getEstimateSize();
                reply.writeNoException();
                reply.writeLong(estimateSize);
                break;

            case 6:
                parcel.enforceInterface("com.htc.lib1.frisbee.IDNAInternalService");
                boolean needExternal = needExternalStorage();
                reply.writeNoException();
                int needExternalValue;
                // The boolean is sent as an int, so true is written as 1 and false as 0.
                if (needExternal)
                    needExternalValue = 1;
                else
                    needExternalValue = 0;
                reply.writeInt(needExternalValue);
                break;
            }
            return handled;
        }
    }

    public abstract void onCancel()
        throws RemoteException;

    public abstract void setCallback(IProgressCallback callback)
        throws RemoteException;

    public abstract int performRestore(ParcelFileDescriptor data, int arg, ParcelFileDescriptor state)
        throws RemoteException;

    public abstract int performBackup(ParcelFileDescriptor data, ParcelFileDescriptor state)
        throws RemoteException;

    public abstract boolean needExternalStorage()
        throws RemoteException;

    public abstract long getEstimateSize()
        throws RemoteException;
}
