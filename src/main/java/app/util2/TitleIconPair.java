/*
 * A pair of a final title and icon with value equality. Two pairs are equal when both parts
 * compare equal through ObjectHasher.equal. The hash XORs the two parts' hashes, using 0 for a
 * null part.
 */
package app.util2;

import android.graphics.drawable.Drawable;

public final class TitleIconPair {
    public final CharSequence title;
    public final Drawable icon;

    public TitleIconPair(CharSequence first, Drawable second) {
        title = first;
        icon = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TitleIconPair) {
            TitleIconPair p = (TitleIconPair) o;
            return ObjectHasher.equal(p.title, title)
                    && ObjectHasher.equal(p.icon, icon);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (title == null ? 0 : title.hashCode())
                ^ (icon == null ? 0 : icon.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + title + " " + icon + "}";
    }
}
