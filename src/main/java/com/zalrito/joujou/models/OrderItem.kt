/*
 * Order line data made Parcelable; writeToParcel and the Parcel constructor share one field order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单中的商品
 */
data class OrderItem(
    var goodsType: String = "",
    var label: String = "",
    var specLabel: String = "",
    var zoomImg: String = "",
    var payPrice: Float = 0f,
    var count: Int = 0,
    var isCrossBorder: Boolean = false,
    var useAddress: String = "",
    var onUseTime: String = "",
    var offUseTime: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Four strings, a float, an int, a flag byte, then three strings, matching the constructor's
     * reads. Swapping two strings would not fail; it would only mix up their values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(goodsType)
        parcel.writeString(label)
        parcel.writeString(specLabel)
        parcel.writeString(zoomImg)
        parcel.writeFloat(payPrice)
        parcel.writeInt(count)
        // Written as 1 or 0, and read back as true for any non-zero byte.
        parcel.writeByte(if (isCrossBorder) 1 else 0)
        parcel.writeString(useAddress)
        parcel.writeString(onUseTime)
        parcel.writeString(offUseTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds an OrderItem through this CREATOR, via the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<OrderItem> {
        override fun createFromParcel(parcel: Parcel): OrderItem {
            return OrderItem(parcel)
        }

        override fun newArray(size: Int): Array<OrderItem?> {
            return arrayOfNulls(size)
        }
    }
}
