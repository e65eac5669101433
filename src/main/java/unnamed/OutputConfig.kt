/*
 * Holds a from/to pair and an output string as a Parcelable, written and read in the fixed order
 * from, to, outString so it can be sent through an Android Parcel.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable

data class OutputConfig(val from: Int, val to: Int, val outString: String) : Parcelable {
    /**
     * Reads must follow the order writeToParcel uses; the !! throws if the parcel holds a null
     * string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(from)
        parcel.writeInt(to)
        parcel.writeString(outString)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OutputConfig> {
        override fun createFromParcel(parcel: Parcel): OutputConfig {
            return OutputConfig(parcel)
        }

        override fun newArray(size: Int): Array<OutputConfig?> {
            return arrayOfNulls(size)
        }
    }


}
