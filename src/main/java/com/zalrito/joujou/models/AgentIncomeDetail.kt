/*
 * Holds one user's income record for a given month and day, with sale and income figures paired
 * with a grandpa ID and a father ID, and passes it between Android components as a Parcelable.
 * writeToParcel writes all twelve fields in declaration order. The Parcel constructor reads them
 * back in that same order, so the round trip lines up.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

data class AgentIncomeDetail (
    var userID : Long = 0,
    var nickname : String = "",
    var avatar : String  = "",
    var mobileNumber : String = "",
    var month : String = "",
    var day : String = "",
    var grandpaID:Long = 0,
    var grandpaSale :Float= 0f,
    var grandpaIncome :Float= 0f,
    var fatherID:Long = 0,
    var fatherSale :Float= 0f,
    var fatherIncome :Float= 0f
):Parcelable{
    /**
     * Each read must match writeToParcel's order and type. Swapping a readLong with a readFloat,
     * for example, would shift every field that follows.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readLong(),
        parcel.readFloat(),
        parcel.readFloat()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userID)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(mobileNumber)
        parcel.writeString(month)
        parcel.writeString(day)
        parcel.writeLong(grandpaID)
        parcel.writeFloat(grandpaSale)
        parcel.writeFloat(grandpaIncome)
        parcel.writeLong(fatherID)
        parcel.writeFloat(fatherSale)
        parcel.writeFloat(fatherIncome)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to rebuild instances, so the companion must
     * keep that name.
     */
    companion object CREATOR : Parcelable.Creator<AgentIncomeDetail> {
        override fun createFromParcel(parcel: Parcel): AgentIncomeDetail {
            return AgentIncomeDetail(parcel)
        }

        override fun newArray(size: Int): Array<AgentIncomeDetail?> {
            return arrayOfNulls(size)
        }
    }


}
