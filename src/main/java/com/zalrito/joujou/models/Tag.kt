/*
 * Parcelable data class for one tag: an id plus four strings, written to and read back from a
 * Parcel in one fixed order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

data class Tag (var tagID: Long = 0L,
 var tagType: String = "",
 var label: String = "",
 var icon: String = "",
 var position: String = "") : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a null string in the parcel
     * makes !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(tagID)
        parcel.writeString(tagType)
        parcel.writeString(label)
        parcel.writeString(icon)
        parcel.writeString(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this creator by the name CREATOR when rebuilding a Tag from a parcel.
     */
    companion object CREATOR: Parcelable.Creator<Tag> {
        override fun createFromParcel(parcel: Parcel): Tag {
            return Tag(parcel)
        }

        override fun newArray(size: Int): Array<Tag?> {
            return arrayOfNulls(size)
        }
    }
}
