/*
 * Parcelable item that carries no data: nothing is written to a parcel and nothing is read back,
 * so each item restored from a parcel is a new, empty one.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of a ParcelableLayout, read and written with it.
 */
public class LayoutItem implements Parcelable {

    public static final Parcelable.Creator<LayoutItem> CREATOR = new Parcelable.Creator<LayoutItem>() {

        @Override
        public LayoutItem createFromParcel(Parcel in) {
            // Reads nothing, in step with writeToParcel, so any values after this item in the
            // parcel are still read from the right place.
            return new LayoutItem();
        }

        @Override
        public LayoutItem[] newArray(int size) {
            return new LayoutItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
