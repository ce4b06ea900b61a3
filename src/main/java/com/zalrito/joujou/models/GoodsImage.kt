/*
 * Image data made Parcelable as one string and two ints; it is the element type of both Goods
 * image lists.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

data class GoodsImage(
    var icon: String = "",
    var width: Int = 0,
    var height: Int = 0
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Same order as the Parcel constructor: icon, then width and height. Swapping the two ints
     * would go unnoticed.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds a GoodsImage here; Goods passes this CREATOR to read its image lists.
     */
    companion object CREATOR : Parcelable.Creator<GoodsImage> {
        override fun createFromParcel(parcel: Parcel): GoodsImage {
            return GoodsImage(parcel)
        }

        override fun newArray(size: Int): Array<GoodsImage?> {
            return arrayOfNulls(size)
        }
    }
}
