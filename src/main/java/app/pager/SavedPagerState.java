/*
 * Saved state for a fragment pager: the current position and the adapter's own saved state,
 * written after the parent's state. The parcel constructor reads fields in the order writeToParcel
 * writes them, so the two must change together.
 */
package app.pager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.widget.z1_2;

import savedstate.FragmentPagerSavedState;

public final class SavedPagerState extends FragmentPagerSavedState {
    public static final Parcelable.Creator<SavedPagerState> CREATOR = new z1_2(5);

    public int position;
    public Parcelable adapterState;

    public SavedPagerState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);

        if (loader == null) {
            // Falls back to this class's loader, so the class of adapterState can still be
            // resolved.
            loader = SavedPagerState.class.getClassLoader();
        }

        position = parcel.readInt();
        adapterState = parcel.readParcelable(loader);
    }

    @Override
    public String toString() {
        return "FragmentPager.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " position=" + position + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(position);
        parcel.writeParcelable(adapterState, flags);
    }

    public SavedPagerState(Parcelable superState) {
        super(superState);
    }
}
