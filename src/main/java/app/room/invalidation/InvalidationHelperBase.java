package app.room.invalidation;

import androidx.appcompat.widget.o_2;

import streams.StreamCollector;

public abstract class InvalidationHelperBase implements StreamCollector {
    /**
     * A single instance is created when the class loads and is shared by every subclass.
     */
    public static final o_2 HELPER = new o_2(22);

}
