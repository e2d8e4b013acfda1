package update.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Play Store's package update service (com.google.android.finsky.services.IPackageUpdateService).
 */
public interface PackageUpdateApi extends IInterface {
    String DESCRIPTOR = "com.google.android.finsky.services.IPackageUpdateService";

    /**
     * Asks the store to update the package; the answer's "success" tells whether the update started.
     */
    Bundle requestBundle(String packageName, Bundle options) throws RemoteException;
}
