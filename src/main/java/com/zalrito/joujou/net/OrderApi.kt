/*
 * Wraps the order and payment endpoints: each method builds a URL from Constant.API, by
 * concatenation or String.format, plus a JSON body for writes. It then calls the shared ApiClient
 * and pulls one named field out of the response through the AbstractApi helpers, returning the
 * parsed value directly. Placing an order from the cart also posts a CartEvent on the default
 * EventBus once the request has returned. The class is a single lazily created instance reached
 * through instance.
 */
package com.zalrito.joujou.net

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.Address
import com.zalrito.joujou.models.Delivery
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.models.PayResult
import com.zalrito.joujou.models.WxPayment
import com.zalrito.joujou.models.event.CartEvent
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiClient
import org.greenrobot.eventbus.EventBus

class OrderApi private constructor() : AbstractApi() {

    /**
     * The province is appended to the URL as given, with no encoding, and the result is read from
     * the "ship" field.
     */
    fun delivery(province: String): Delivery {
        val resp: String = ApiClient.instance[Constant.API.DELIVERY + province]
        return fromJson(resp, "ship", Delivery::class.java)
    }

    /**
     * Returns the new order's ID, read as a string from the "orderID" field.
     */
    fun orderCart(addressID: Long, couponID: Long, userRemark: String, realName: String, idCard: String): String {
        val params = JsonObject().apply {
            add("addressID", JsonPrimitive(addressID))
            add("couponID", JsonPrimitive(couponID))
            add("userRemark", JsonPrimitive(userRemark))
            add("realName", JsonPrimitive(realName))
            add("idCard", JsonPrimitive(idCard))
        }

        val resp: String = ApiClient.instance.post(Constant.API.ORDER_CART, params.toString())
        // Runs only if the post returned without throwing, and before orderID is read, so the
        // event is sent even when that field turns out to be missing.
        EventBus.getDefault().post(CartEvent())
        return getJsonElement(resp, "orderID").asString
    }

    fun orderCartInfo(): Order {
        val resp: String = ApiClient.instance[Constant.API.ORDER_CART_INFO]
        val result = fromJson(resp, "", Order::class.java)
        // No default address in the response: use an empty one
        if (result.defaultAddress == null) {
            result.defaultAddress = Address()
        }
        return result
    }

    fun orderImmediately(goodsID: Long, specID: Long, count: Int, addressID: Long, couponID: Long,
                         userRemark: String, contact: String, mobile: String, realName: String, idCard: String): String {
        val params = JsonObject().apply {
            add("goodsID", JsonPrimitive(goodsID))
            add("specID", JsonPrimitive(specID))
            add("count", JsonPrimitive(count))
            add("addressID", JsonPrimitive(addressID))
            add("couponID", JsonPrimitive(couponID))
            add("userRemark", JsonPrimitive(userRemark))
            add("contact", JsonPrimitive(contact))
            add("mobileNumber", JsonPrimitive(mobile))
            add("realName", JsonPrimitive(realName))
            add("idCard", JsonPrimitive(idCard))
        }

        val resp: String = ApiClient.instance.post(Constant.API.ORDER_IMMEDIATELY, params.toString())
        return getJsonElement(resp, "orderID").asString
    }

    fun orderImmediatelyInfo(goodsID: Long, specID: Long, count: Int): Order {
        // The format string takes goodsID, specID and count in that order, for example goods 12,
        // spec 3, count 2.
        val resp: String = ApiClient.instance[String.format(Constant.API.ORDER_IMMEDIATELY_INFO, goodsID, specID, count)]
        val result = fromJson(resp, "", Order::class.java)
        // No default address in the response: use an empty one
        if (result.defaultAddress == null) {
            result.defaultAddress = Address()
        }
        return result
    }

    fun orderDetail(orderID: String): Order {
        val resp: String = ApiClient.instance[String.format("%s%s", Constant.API.ORDER_PROFILE, orderID)]
        return fromJson(resp, "order", Order::class.java)
    }

    /**
     * The pay channel is always WEIXIN, and the signing parameters come back under "payParam".
     */
    fun payment(orderID: String): WxPayment {
        val params = JsonObject().apply {
            add("payChannel", JsonPrimitive("WEIXIN"))
        }
        val resp: String = ApiClient.instance.post(Constant.API.ORDER_PAYMENT + orderID, params.toString())
        return fromJson(resp, "payParam", WxPayment::class.java)
    }

    fun payResult(orderID: String): PayResult {
        val resp: String = ApiClient.instance[String.format(Constant.API.ORDER_PAYMENT_INFO, orderID, "WEIXIN")]
        // Unlike the other reads, this parses the whole response rather than one named field.
        return fromJson(resp, PayResult::class.java)
    }

    fun cancel(orderID: String) {
        // Posts with no body and ignores the response.
        ApiClient.instance.post(String.format("%s%s", Constant.API.ORDER_CANCEL, orderID))
    }

    fun complete(orderID: String) {
        // Uses a GET for completion and discards the response.
        ApiClient.instance[Constant.API.ORDER_COMPLETE + orderID]
    }

    fun orders(page: Int): List<Order> {
        // Page size is fixed at PAGE_SIZE; page is the first format argument and the size the second.
        val resp: String = ApiClient.instance[String.format(Constant.API.ORDER_LIST, page, Constant.DATA.PAGE_SIZE)]
        // The TypeToken subclass keeps the List<Order> element type, which would otherwise be
        // erased at runtime.
        val type = object : TypeToken<List<Order>>() {}.type
        return fromJsonList<Order>(resp, "orders", type)
    }

    /**
     * The refund text is sent as the "refund" field of the JSON body.
     */
    fun refund(orderID: String, refund: String) {
        val params = JsonObject().apply {
            add("refund", JsonPrimitive(refund))
        }
        ApiClient.instance.post(Constant.API.ORDER_REFUND + orderID, params.toString())
    }

    private object Holder {
        val INSTANCE = OrderApi()
    }

    companion object {
        /**
         * By default, lazy initialises under a lock, so concurrent first calls share one OrderApi.
         */
        val instance: OrderApi by lazy { Holder.INSTANCE }
        /**
         * The JvmName avoids a JVM signature clash with the getInstance getter generated for the
         * instance property.
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }
}
