/*
 * Binder interface for passing on table invalidations: onInvalidated receives the names of the
 * changed tables and may throw RemoteException.
 */
package app.room.invalidation;

import android.os.IInterface;
import android.os.RemoteException;

public interface InvalidationCallback extends IInterface {

    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationCallback".replace('$', '.');

    void onInvalidated(String[] tables) throws RemoteException;
}
