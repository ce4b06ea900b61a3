/*
 * Coupon data made Parcelable by writing its seven fields in a fixed order and reading them back
 * in that same order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 优惠券. Coupon() with userCouponID 0 stands for no coupon.
 */
data class Coupon(
    var couponID: Long = 0,
    var userCouponID: Long = 0,
    var label: String = "",
    var money: Float = 0f,
    var onUseTime: String = "",
    var offUseTime: String = "",
    var zoomImg: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Mirrors the Parcel constructor: two longs, label, the float, then three strings. Any
     * mismatch reads values into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(couponID)
        parcel.writeLong(userCouponID)
        parcel.writeString(label)
        parcel.writeFloat(money)
        parcel.writeString(onUseTime)
        parcel.writeString(offUseTime)
        parcel.writeString(zoomImg)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds a Coupon through this CREATOR, via the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Coupon> {
        override fun createFromParcel(parcel: Parcel): Coupon {
            return Coupon(parcel)
        }

        override fun newArray(size: Int): Array<Coupon?> {
            return arrayOfNulls(size)
        }
    }
}
