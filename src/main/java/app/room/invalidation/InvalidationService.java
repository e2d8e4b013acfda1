/*
 * Binder interface that carries only its descriptor, formed by turning each '$' into '.'.
 */
package app.room.invalidation;

import android.os.IInterface;

public interface InvalidationService extends IInterface {

    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationService".replace('$', '.');

}
