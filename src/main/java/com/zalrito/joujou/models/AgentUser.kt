/*
 * Holds one user's profile, parent and grandparent links, payout details, sales and commission
 * figures and invite page text, and lets the object pass between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel work as a pair: writeToParcel flattens all
 * 28 properties in a fixed order, and the constructor, reached through CREATOR.createFromParcel,
 * reads them back in that same order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property has a default, so AgentUser() builds an empty instance with zero numbers, empty
 * strings and isPay set to false.
 */
data class AgentUser(
    var userID: Long = 0,
//    核心用户ID
    var nickname: String = "",
//    昵称
    var avatar: String = "",
//    头像
    var mobileNumber: String = "",
//    手机号
    var fatherID: Long = 0,
//    父级ID
    var grandpaID: Long = 0,
//    祖父级ID
    var inviteCode: String = "",
//    邀请码
    var sonCount: Int = 0,
//    子数，直接数量
    var grandsonCount: Int = 0,
//    孙数，间接数量
    var bankName: String = "",
//    开户行
    var branchName: String = "",
//    支行信息
    var bankCode: String = "",
//    卡号
    var bankUser: String = "",
//    持卡人
    var alipay: String = "",
//    支付宝户
    var isPay: Boolean = false,
//    是否已打款
    var payTime: String = "",
//    支付时间
    var currentSonSale: Float = 0f,
//    (判断等级之和)--当前月直属销售额
    var currentGrandsonSale: Float = 0f,
//    (获取到的等级(追加)--当前月间接销售额
    var sonSale: Float = 0f,
//    (实体销售-一级佣金基数)--直属本月到现在的销售额
    var grandsonSale: Float = 0f,
//    (实体销售-二级佣金基数)
    var currentSonIncome: Float = 0f,
//    (一级的累计-本月佣金)
    var currentGrandsonIncome: Float = 0f,
//    (二级的累计-本月佣金)
    var sonIncome: Float = 0f,
//    (直属的累计-累计佣金)
    var grandsonIncome: Float = 0f,
//    (间接的累计-累计佣金)
    var bindURL: String = "",
//    绑定用户URL
    var inviteURL: String = "",
//    下级邀请的URL
    var inviteTitle: String = "",
//    邀请页面标题
    var inviteMsg: String = ""
//    邀请页面内容
) : Parcelable {
    /**
     * Reads each value in exactly the order writeToParcel wrote it, so reordering either side
     * shifts every later read onto the wrong field. The !! on each readString throws if a null
     * string comes back; writeToParcel only writes the non-null String properties, so a round trip
     * through this class keeps them non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userID)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(mobileNumber)
        parcel.writeLong(fatherID)
        parcel.writeLong(grandpaID)
        parcel.writeString(inviteCode)
        parcel.writeInt(sonCount)
        parcel.writeInt(grandsonCount)
        parcel.writeString(bankName)
        parcel.writeString(branchName)
        parcel.writeString(bankCode)
        parcel.writeString(bankUser)
        parcel.writeString(alipay)
        // The Boolean is stored as a byte, 1 for true and 0 for false; the constructor reads any
        // nonzero byte as true.
        parcel.writeByte(if (isPay) 1 else 0)
        parcel.writeString(payTime)
        parcel.writeFloat(currentSonSale)
        parcel.writeFloat(currentGrandsonSale)
        parcel.writeFloat(sonSale)
        parcel.writeFloat(grandsonSale)
        parcel.writeFloat(currentSonIncome)
        parcel.writeFloat(currentGrandsonIncome)
        parcel.writeFloat(sonIncome)
        parcel.writeFloat(grandsonIncome)
        parcel.writeString(bindURL)
        parcel.writeString(inviteURL)
        parcel.writeString(inviteTitle)
        parcel.writeString(inviteMsg)
    }

    /**
     * Returning 0 means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the static field named CREATOR to rebuild Parcelable objects, so this
     * companion must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<AgentUser> {
        override fun createFromParcel(parcel: Parcel): AgentUser {
            return AgentUser(parcel)
        }

        /**
         * Returns an array of the requested size, filled with nulls, for the framework to fill.
         */
        override fun newArray(size: Int): Array<AgentUser?> {
            return arrayOfNulls(size)
        }
    }
}
