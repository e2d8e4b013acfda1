/*
 * Abstract StreamCollector base that holds one shared static HeartbeatManager, built with the
 * argument 22.
 */
package app.room.invalidation;

import androidx.appcompat.widget.HeartbeatManager;

import streams.StreamCollector;

public abstract class InvalidationHelperBase implements StreamCollector {
    public static final HeartbeatManager HELPER = new HeartbeatManager(22);

}
