/*
 * Holds one variant of a goods item: its label and label group, stock count, SKU and three prices.
 * Parcelable support lets Android pass it between components, and the Parcel constructor must read
 * the fields in the same order that writeToParcel writes them.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

data class GoodsSpec(
    var specID: Long = 0,
    var goodsID: Long = 0,
    var label: String = "",
    var labelGroup: String = "",
    var remainCount: Int = 0,
    var sku: String = "", //SKU商家库存商品管理字段
    var marketPrice: Float = 0F,
    var shopPrice: Float = 0F,
    var vipPrice: Float = 0F
) : Parcelable {
    /**
     * The !! on the three strings fails only for a Parcel not written by writeToParcel, because
     * every string field here is non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(specID)
        parcel.writeLong(goodsID)
        parcel.writeString(label)
        parcel.writeString(labelGroup)
        parcel.writeInt(remainCount)
        parcel.writeString(sku)
        parcel.writeFloat(marketPrice)
        parcel.writeFloat(shopPrice)
        parcel.writeFloat(vipPrice)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<GoodsSpec> {
        override fun createFromParcel(parcel: Parcel): GoodsSpec {
            return GoodsSpec(parcel)
        }

        override fun newArray(size: Int): Array<GoodsSpec?> {
            return arrayOfNulls(size)
        }
    }
}
