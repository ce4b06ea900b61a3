/*
 * Address data that can be passed between Android components as a Parcel; fields are read back by
 * position, so writeToParcel and the Parcel constructor must keep the same order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 收货地址; province, city and county are area codes.
 */
data class Address(
    var addressID: Long = 0,
    var isDefault: Boolean = false,
    var contact: String = "",
    var mobileNumber: String = "",
    var province: String = "",
    var provinceName: String = "",
    var city: String = "",
    var cityName: String = "",
    var county: String = "",
    var countyName: String = "",
    var address: String = ""
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * The order here must match the Parcel constructor exactly; a new field has to go in at the
     * same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(addressID)
        // The boolean travels as a byte and is read back as true for any non-zero value.
        parcel.writeByte(if (isDefault) 1 else 0)
        // Every String field is non-null, so no null is ever written, which keeps the reader's
        // readString()!! from throwing.
        parcel.writeString(contact)
        parcel.writeString(mobileNumber)
        parcel.writeString(province)
        parcel.writeString(provinceName)
        parcel.writeString(city)
        parcel.writeString(cityName)
        parcel.writeString(county)
        parcel.writeString(countyName)
        parcel.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel rebuilds an Address through this CREATOR, which delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            return Address(parcel)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }
    }
}
