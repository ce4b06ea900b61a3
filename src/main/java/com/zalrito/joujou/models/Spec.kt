package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A spec group such as 颜色 with its items; checkItem is the item picked on the client, "" for none.
 */
data class Spec(
    var label: String = "",
    var items: List<String> = listOf(),
    var checkItem: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createStringArrayList(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeStringList(items)
        parcel.writeString(checkItem)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Spec> {
        override fun createFromParcel(parcel: Parcel): Spec {
            return Spec(parcel)
        }

        override fun newArray(size: Int): Array<Spec?> {
            return arrayOfNulls(size)
        }
    }
}
