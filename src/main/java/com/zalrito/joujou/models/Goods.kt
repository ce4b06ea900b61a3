/*
 * Goods data made Parcelable, including its four nested lists. The lists are written as typed
 * lists, so each element goes through its own type's Parcelable code. writeToParcel and the Parcel
 * constructor must keep one field order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品. goodsID 0 stands for the "more" cell in home lists.
 */
data class Goods(
    var goodsID: Long = 0,
    var label: String = "",
    var zoomImg: String = "",
    var shopPrice: Float = 0f,
    var vipPrice: Float = 0f,
    var marketPrice: Float = 0f,
    var remainCount: Int = 0,
    var isFlash: Boolean = false,
    var isCrossBorder: Boolean = false,
    var hasSpec: Boolean = false,
    var goodsType: String = "",
    var onSaleTime: String = "",
    var offSaleTime: String = "",
    var onUseTime: String = "",
    var offUseTime: String = "",
    var throng: String = "",
    var useAddress: String = "",
    var bannerImages: List<GoodsImage> = listOf(),
    var infoImages: List<GoodsImage> = listOf(),
    var goodsSpecs: List<GoodsSpec> = listOf(),
    var specs: List<Spec> = listOf()
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(GoodsImage.CREATOR),
        parcel.createTypedArrayList(GoodsImage.CREATOR),
        parcel.createTypedArrayList(GoodsSpec.CREATOR),
        parcel.createTypedArrayList(Spec.CREATOR)
    )

    /**
     * Order: long, two strings, three floats, int, three flag bytes, seven strings, four lists.
     * The constructor reads exactly this sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(goodsID)
        parcel.writeString(label)
        parcel.writeString(zoomImg)
        parcel.writeFloat(shopPrice)
        parcel.writeFloat(vipPrice)
        parcel.writeFloat(marketPrice)
        parcel.writeInt(remainCount)
        // Each flag is one byte, 1 or 0, and the reader treats any non-zero byte as true.
        parcel.writeByte(if (isFlash) 1 else 0)
        parcel.writeByte(if (isCrossBorder) 1 else 0)
        parcel.writeByte(if (hasSpec) 1 else 0)
        parcel.writeString(goodsType)
        parcel.writeString(onSaleTime)
        parcel.writeString(offSaleTime)
        parcel.writeString(onUseTime)
        parcel.writeString(offUseTime)
        parcel.writeString(throng)
        parcel.writeString(useAddress)
        // writeTypedList stores the count and then each element, and the constructor needs the
        // matching CREATOR to read them: GoodsImage.CREATOR for both image lists, then
        // GoodsSpec.CREATOR and Spec.CREATOR.
        parcel.writeTypedList(bannerImages)
        parcel.writeTypedList(infoImages)
        parcel.writeTypedList(goodsSpecs)
        parcel.writeTypedList(specs)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds a Goods through this CREATOR, via the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Goods> {
        override fun createFromParcel(parcel: Parcel): Goods {
            return Goods(parcel)
        }

        /**
         * The array starts filled with nulls, hence the nullable element type.
         */
        override fun newArray(size: Int): Array<Goods?> {
            return arrayOfNulls(size)
        }
    }
}
