/*
 * Parcelable layout description: a version, three LayoutItem lists, an optional header item and
 * four strings. The only constructor is private and reads a Parcel, so instances come from
 * CREATOR. The constructor reads fields in exactly the order writeToParcel writes them; reordering
 * either one breaks the other. toString serializes the object to JSON with Gson.
 */
package unnamed;

import com.google.gson.Gson;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class ParcelableLayout implements Parcelable {
	
	final int version;
	
	final List<LayoutItem> primaryItems;
	final List<LayoutItem> secondaryItems;
	final List<LayoutItem> tertiaryItems;

	final LayoutItem header;
	
	final String title;
	final String subtitle;
	final String footer;
	
	final String label;

	public static final Parcelable.Creator<ParcelableLayout> CREATOR = new Parcelable.Creator<ParcelableLayout>() {

		@Override
		public ParcelableLayout createFromParcel(Parcel in) {
			return new ParcelableLayout(in);
		}

		@Override
		public ParcelableLayout[] newArray(int size) {
			return new ParcelableLayout[size];
		}

	};
	
	@SuppressLint("RestrictedApi")
	private ParcelableLayout(Parcel in) {
		version = in.readInt();
		// A version below 1 throws IllegalArgumentException, so such a parcel cannot be read.
		Preconditions.checkArgument(version >= 1);
		
		primaryItems = new ArrayList<>();
		in.readTypedList(primaryItems, LayoutItem.CREATOR);
		
		secondaryItems = new ArrayList<>();
		in.readTypedList(secondaryItems, LayoutItem.CREATOR);

		tertiaryItems = new ArrayList<>();
		in.readTypedList(tertiaryItems, LayoutItem.CREATOR);
		
		// writeParcelable records the concrete class, and LayoutItem's class loader is needed here
		// to recreate it.
		header = in.readParcelable(LayoutItem.class.getClassLoader());

		title = in.readString();
		subtitle = in.readString();
		footer = in.readString();

		label = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);

		dest.writeTypedList(primaryItems);
		dest.writeTypedList(secondaryItems);
		dest.writeTypedList(tertiaryItems);

		dest.writeParcelable(header, 0);
		
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(footer);

		dest.writeString(label);
	}
	
}
