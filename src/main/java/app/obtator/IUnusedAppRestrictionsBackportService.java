/*
 * Binder interface marker whose descriptor is the dotted name formed by turning each '$' into '.'.
 */
package app.obtator;

import android.os.IInterface;

public interface IUnusedAppRestrictionsBackportService extends IInterface {

    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService"
            .replace('$', '.');

}
