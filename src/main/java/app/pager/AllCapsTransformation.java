/*
 * Applies the single-line transformation first, then uppercases the result using the locale field.
 * A null result from the parent stays null.
 */
package app.pager;

import android.text.method.SingleLineTransformationMethod;
import android.view.View;

import java.util.Locale;

public final class AllCapsTransformation extends SingleLineTransformationMethod {
    public Locale locale;

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        CharSequence original = super.getTransformation(source, view);
        if (original != null) {
            return original.toString().toUpperCase(locale);
        }
        return null;
    }
}
