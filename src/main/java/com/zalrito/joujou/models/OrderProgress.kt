/*
 * A progress entry made Parcelable as two strings, label first and createTime second.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单处理进度
 */
data class OrderProgress(
    var label: String = "",
    var createTime: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Must stay in the reader's order; both fields are strings, so a swap would go unnoticed.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeString(createTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds an OrderProgress through this CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<OrderProgress> {
        override fun createFromParcel(parcel: Parcel): OrderProgress {
            return OrderProgress(parcel)
        }

        override fun newArray(size: Int): Array<OrderProgress?> {
            return arrayOfNulls(size)
        }
    }
}
