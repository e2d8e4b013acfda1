/*
 * IInterface implementation that returns whatever binder is stored in its public field, which is
 * null until something sets it.
 */
package app.obtator;

import android.os.IBinder;

public final class BackportCallbackProxy implements IUnusedAppRestrictionsBackportCallback {

    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
