/*
 * On a data-set change, calls the strip's b with the current item. It then calls c with the
 * current item, the strip's h value clamped to 0 when negative, and true.
 */
package app.pager;

import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerTitleStrip;

public final class TitleStripObserver extends DataSetObserver implements CommandManager, StreamCollector {
    public final PagerTitleStrip titleStrip;

    public TitleStripObserver(PagerTitleStrip strip) {
        titleStrip = strip;
    }

    @Override
    public void onChanged() {
        int currItem = titleStrip.c.getCurrentItem();
        titleStrip.c.getAdapter();
        float newOffset;

        titleStrip.b(currItem);

        if (titleStrip.h >= 0.0F) {
            newOffset = titleStrip.h;
        } else {
            newOffset = 0.0F;
        }

        titleStrip.c(titleStrip.c.getCurrentItem(), newOffset, true);
    }
}
