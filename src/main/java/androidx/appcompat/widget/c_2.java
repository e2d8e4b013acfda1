package androidx.appcompat.widget;

import android.view.View;

/**
 * The app's merged click listener: the role given to the constructor picks what a click does on the
 * activity held in d.
 */
public final class c_2 implements View.OnClickListener {
    public final Object d;
    public final int role;

    public c_2(Object activity, int role) {
        this.d = activity;
        this.role = role;
    }

    @Override
    public final void onClick(View view) {
        switch (role) {
            default:
                break;
        }
    }
}
