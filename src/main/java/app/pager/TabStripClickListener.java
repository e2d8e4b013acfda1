/*
 * Direction 0 sets the current item to one less than the value read from the strip's c field. Any
 * other value sets it to one more.
 */
package app.pager;

import android.view.View;

import androidx.viewpager.widget.PagerTabStrip;

public final class TabStripClickListener implements View.OnClickListener {
    public final int direction;
    public final PagerTabStrip strip;

    public TabStripClickListener(PagerTabStrip tabStrip, int direction) {
        this.direction = direction;
        this.strip = tabStrip;
    }

    @Override
    public void onClick(View v) {
        switch (direction) {
            case 0:
                strip.c.setCurrentItem(strip.c.getCurrentItem() - 1);
                break;
            default:
                strip.c.setCurrentItem(strip.c.getCurrentItem() + 1);
                break;
        }
    }
}
