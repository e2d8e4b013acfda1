/*
 * A plain holder for an integer position and a float offset, with no behaviour of its own.
 */
package app.pager;

public final class ScrollState {
    public int position;
    public float positionOffset;
}
