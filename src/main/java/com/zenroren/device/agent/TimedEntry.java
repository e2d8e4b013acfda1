/*
 * Timestamped entry that SortComparator mode 0 sorts newest first.
 */
package com.zenroren.device.agent;

public final class TimedEntry {
    public long time;
    public String id;
    public String text;
}
