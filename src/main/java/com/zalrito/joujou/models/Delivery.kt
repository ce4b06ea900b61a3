/*
 * Shipping data made Parcelable; its five fields are written and read in one fixed order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 运费规则. freeShipType is COUNT or PRICE; shipID 0 means no rule.
 */
data class Delivery(
    var shipID: Long = 0,
    var freeShipType: String = "",
    var freeShipCount: Int = 0,
    var shipPrice: Float = 0f,
    var freeShipPrice: Float = 0f
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat()
    )

    /**
     * Mirrors the Parcel constructor: long, string, int, then two floats. Swapping the two floats
     * would exchange the prices silently, since both have the same type.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(shipID)
        parcel.writeString(freeShipType)
        parcel.writeInt(freeShipCount)
        parcel.writeFloat(shipPrice)
        parcel.writeFloat(freeShipPrice)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds a Delivery through this CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Delivery> {
        override fun createFromParcel(parcel: Parcel): Delivery {
            return Delivery(parcel)
        }

        override fun newArray(size: Int): Array<Delivery?> {
            return arrayOfNulls(size)
        }
    }
}
