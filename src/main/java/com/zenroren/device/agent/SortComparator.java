/*
 * Compares objects in one of three ways chosen by mode: mode 0 orders TimedEntry by time with the
 * newest first, mode 1 uses natural ordering, and any other mode orders ScrollState by position,
 * lowest first.
 */
package com.zenroren.device.agent;

import java.util.Comparator;

import app.pager.ScrollState;

public final class SortComparator implements Comparator
{
    public final int mode;

    public SortComparator(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second)
    {
       int result = 0;
       switch(this.mode) {
       default:
           ScrollState state1 = (ScrollState) first;
           ScrollState state2 = (ScrollState) second;
           return state1.position - state2.position;

       case 0: {
           // newest entries first
           TimedEntry entry1 = (TimedEntry) first;
           TimedEntry entry2 = (TimedEntry) second;
           long time1 = entry1.time;
           long time2 = entry2.time;
           // Explicit comparison is used because a long difference cannot be returned as an int,
           // so for example times 5 and 9 give 1 and the entry at 9 sorts first.
           if (time1 < time2) {
               result = 1;
           } else if (time1 > time2) {
               result = -1;
           }
           return result;
       }

       case 1:
           return ((Comparable) first).compareTo((Comparable) second);
       }
    }
}
