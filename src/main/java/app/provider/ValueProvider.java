/*
 * Extends Provider with one accessor, getValue, returning an untyped Object.
 */
package app.provider;

import base.Provider;

public interface ValueProvider extends Provider {
    Object getValue();
}
