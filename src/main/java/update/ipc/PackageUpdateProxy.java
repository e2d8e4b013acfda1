/*
 * Client side of a binder interface: requestBundle writes the interface descriptor, package name
 * and options into a parcel, sends it as the first transaction code, and reads back a Bundle or
 * null.
 */
package update.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls the Play Store's package update service in its own process, over the service's binder.
 */
public final class PackageUpdateProxy implements PackageUpdateApi {
    public final IBinder remote;

    public PackageUpdateProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public Bundle requestBundle(String packageName, Bundle options) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            // The 1 flags a non-null Bundle ahead of its contents, so options must not be null
            // here, or writeToParcel throws.
            data.writeInt(1);
            options.writeToParcel(data, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the service reported, before the result is read.
            reply.readException();
            // A zero flag means the service answered null.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
