/*
 * Holds one month's income record for an agent: sales and income from the son and grandson tiers,
 * the paying admin, bank or Alipay payout details, the total paid and the pay time. It is
 * Parcelable, so Android can pass it between components. The parcel constructor and writeToParcel
 * must read and write all seventeen fields in the same order and with the same types, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

//    月份ID	MonthID
//    是否已给钱	IsPay
//    代理ID	UserID
//    月份	Month
//    总销售该月儿售	SonSale
//    总收益该月儿售	SonIncome
//    总销售该月孙售	GrandsonSale
//    总收益该月孙售	GrandsonIncome
//    管理员ID	AdminID
//    管理员名	AdminName
//    银行名称	BankName
//    支行名称	BranchName
//    银行帐号	BankCode
//    银行户名	BankUser
//    支付宝帐号	Alipay
//    总共给了多少 	TotalPay
//    给钱时间	PayTime
data class AgentIncome(
    var monthID: Long = 0,
    var isPay: Boolean = false,
    var userID:Long = 0,
    var month:String = "",
    var sonSale:Float = 0.0f,
    var sonIncome:Float = 0.0f,
    var grandsonSale:Float = 0.0f,
    var grandsonIncome:Float = 0.0f,
    var adminID:Long = 0,
    var adminName:String = "",
    var bankName:String = "",
    var branchName:String = "",
    var bankCode:String = "",
    var bankUser:String = "",
    var alipay:String = "",
    var totalPay:Float = 0.0f,
    var payTime:String = ""

) : Parcelable{
    /**
     * Reads values by position, so adding or reordering a field here without the same change in
     * writeToParcel misaligns every later read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readFloat(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(monthID)
        // isPay is written as one byte, 1 or 0, and the constructor treats any nonzero byte as
        // true.
        parcel.writeByte(if (isPay) 1 else 0)
        parcel.writeLong(userID)
        parcel.writeString(month)
        parcel.writeFloat(sonSale)
        parcel.writeFloat(sonIncome)
        parcel.writeFloat(grandsonSale)
        parcel.writeFloat(grandsonIncome)
        parcel.writeLong(adminID)
        parcel.writeString(adminName)
        parcel.writeString(bankName)
        parcel.writeString(branchName)
        parcel.writeString(bankCode)
        parcel.writeString(bankUser)
        parcel.writeString(alipay)
        parcel.writeFloat(totalPay)
        parcel.writeString(payTime)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR when it rebuilds single instances and arrays
     * from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<AgentIncome> {
        override fun createFromParcel(parcel: Parcel): AgentIncome {
            return AgentIncome(parcel)
        }

        /**
         * Every slot starts as null and is filled by the caller.
         */
        override fun newArray(size: Int): Array<AgentIncome?> {
            return arrayOfNulls(size)
        }
    }


}
