/*
 * Order carries one order's state, delivery address, fees, items, coupons, default address,
 * shipment tracking and progress list, and can be passed between Android components as a
 * Parcelable. writeToParcel flattens every field into a Parcel in a fixed sequence, and the Parcel
 * constructor reads them back in that same sequence. CREATOR is the entry point the framework uses
 * to rebuild an Order, by calling that constructor.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单
 */
data class Order(
        var orderID: String = "",
        var userID: Long = 0,
        var orderType: String = "",
        var orderState: String = "",
        var payState: String = "",
        var shipState: String = "",

        //送货地址
        var province: String = "",
        var provinceName: String = "",
        var city: String = "",
        var cityName: String = "",
        var county: String = "",
        var countyName: String = "",
        var address: String = "",
        var contact: String = "",
        var mobileNumber: String = "",

        var userRemark: String = "",
        var adminRemark: String = "",
        var totalFee: Float = 0f,
        var userCouponID: Long = 0,
        var couponFee: Float = 0f,
        var shipFee: Float = 0f,
        var totalPay: Float = 0f,
        var feeRemark: String = "",
        var payTime: String = "",
        var createTime: String = "",
        var expiredTime: String = "",
        var items: ArrayList<OrderItem> = arrayListOf(),
        var userCoupons: ArrayList<Coupon> = arrayListOf(),
        var defaultAddress: Address = Address(),

        //订单的快递跟踪
        var ship: Delivery = Delivery(),

        //订单的处理进度
        var progresses: ArrayList<OrderProgress> = arrayListOf()
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. The lists are rebuilt through
     * each element type's CREATOR. Address and Delivery are read with their own class loader so
     * the framework can resolve their class names.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readFloat(),
            parcel.readLong(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(OrderItem.CREATOR),
            parcel.createTypedArrayList(Coupon.CREATOR),
            parcel.readParcelable(Address::class.java.classLoader),
            parcel.readParcelable(Delivery::class.java.classLoader),
            parcel.createTypedArrayList(OrderProgress.CREATOR)) {
    }

    /**
     * Write order is the layout contract. A new field must be written here and read in the
     * constructor at the same position, or every later field is read into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderID)
        parcel.writeLong(userID)
        parcel.writeString(orderType)
        parcel.writeString(orderState)
        parcel.writeString(payState)
        parcel.writeString(shipState)
        parcel.writeString(province)
        parcel.writeString(provinceName)
        parcel.writeString(city)
        parcel.writeString(cityName)
        parcel.writeString(county)
        parcel.writeString(countyName)
        parcel.writeString(address)
        parcel.writeString(contact)
        parcel.writeString(mobileNumber)
        parcel.writeString(userRemark)
        parcel.writeString(adminRemark)
        parcel.writeFloat(totalFee)
        // The Long coupon ID sits between totalFee and couponFee, so the reader must also switch
        // from readFloat to readLong and back at this point.
        parcel.writeLong(userCouponID)
        parcel.writeFloat(couponFee)
        parcel.writeFloat(shipFee)
        parcel.writeFloat(totalPay)
        parcel.writeString(feeRemark)
        parcel.writeString(payTime)
        parcel.writeString(createTime)
        parcel.writeString(expiredTime)
        // writeTypedList stores the size first and then each element, which createTypedArrayList
        // expects when reading.
        parcel.writeTypedList(items)
        parcel.writeTypedList(userCoupons)
        // writeParcelable also records the class name, which is why the reading side passes a
        // class loader.
        parcel.writeParcelable(defaultAddress, flags)
        parcel.writeParcelable(ship, flags)
        parcel.writeTypedList(progresses)
    }

    override fun describeContents(): Int {
        // Returns 0 because no special contents, such as file descriptors, are flagged.
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that the Parcelable mechanism
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        override fun newArray(size: Int): Array<Order?> {
            // Returns a null-filled array of the requested size for the framework to fill when
            // unparceling Order arrays.
            return arrayOfNulls(size)
        }
    }
}
