/*
 * Binder interface marker whose descriptor is the dotted name produced by replacing each '$' with
 * '.'.
 */
package app.obtator;

import android.os.IInterface;

public interface IUnusedAppRestrictionsBackportCallback extends IInterface {

    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback"
            .replace('$', '.');

}
