/*
 * Client for the shipping-address endpoints, plus a parser for area data handed in by the caller.
 * The list call reads the server's "addresses" field. Add, edit, default and delete each send a
 * JSON body through ApiClient and then post an AddressEvent on the default EventBus. Those four do
 * not read the reply, so the event only tells listeners that something changed. The singleton is
 * set up the same way as in AccountApi.
 */
package com.zalrito.joujou.net

import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.Address
import com.zalrito.joujou.models.AddressArea
import com.zalrito.joujou.models.event.AddressEvent
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiClient

import org.greenrobot.eventbus.EventBus

class AddressApi private constructor(): AbstractApi() {
    private object Holder {
        val instance = AddressApi()
    }

    companion object {
        val instance: AddressApi by lazy { Holder.instance }
        /**
         * Renamed on the JVM for the same clash with the getter of the instance property.
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }

    /**
     * Parses a JSON string supplied by the caller rather than fetched here; its top level must be
     * an array of areas. The string is logged under the tag "json" before parsing.
     */
    fun area(json: String): List<AddressArea> {
        Log.d("json", json)
        return gson.fromJson(json, object : TypeToken<List<AddressArea>>(){}.type)
    }

    /**
     * 我的收货地址
     */
    fun addresses(): List<Address> {
        val resp = ApiClient.instance.get(Constant.API.ADDRESS)
        // The reply is an object whose "addresses" field holds the list; the TypeToken keeps the
        // element type for Gson.
        return fromJsonList(resp, "addresses", object : TypeToken<List<Address>>(){}.type)
    }

    /**
     * 添加新的收货地址
     * @param label 地址标签 (不限)
     * @param contact 收货人姓名
     * @param mobile 收货人手机号
     * @param zipCode 邮编区号
     * @param countyCode 区县代码
     * @param address 详细地址
     */
    fun add(label: String, contact: String, mobile: String, zipCode: String, countyCode: String, address: String) {
        val params = JsonObject().apply {
            add("label", JsonPrimitive(label))
            add("contact", JsonPrimitive(contact))
            add("mobile", JsonPrimitive(mobile))
            add("zipCode", JsonPrimitive(zipCode))
            add("countyCode", JsonPrimitive(countyCode))
            add("address", JsonPrimitive(address))
        }
        ApiClient.instance.post(Constant.API.ADDRESS_ADD, params.toString())
        EventBus.getDefault().post(AddressEvent())
    }

    /**
     * Sends the same fields as add, plus addressID to identify the address being changed.
     */
    fun edit(addressID: Long, label: String, contact: String, mobile: String, zipCode: String, countyCode: String, address: String) {
        val params = JsonObject().apply {
            add("addressID", JsonPrimitive(addressID))
            add("label", JsonPrimitive(label))
            add("contact", JsonPrimitive(contact))
            add("mobile", JsonPrimitive(mobile))
            add("zipCode", JsonPrimitive(zipCode))
            add("countyCode", JsonPrimitive(countyCode))
            add("address", JsonPrimitive(address))
        }
        ApiClient.instance.post(Constant.API.ADDRESS_EDIT, params.toString())
        EventBus.getDefault().post(AddressEvent())
    }

    fun default(addressID: Long) {
        // Only addressID is sent, as in delete below, and the reply is not read.
        val params = JsonObject().apply { add("addressID", JsonPrimitive(addressID)) }
        ApiClient.instance.post(Constant.API.ADDRESS_DEFAULT, params.toString())
        EventBus.getDefault().post(AddressEvent())
    }

    fun delete(addressID: Long) {
        val params = JsonObject().apply { add("addressID", JsonPrimitive(addressID)) }
        ApiClient.instance.post(Constant.API.ADDRESS_DELETE, params.toString())
        EventBus.getDefault().post(AddressEvent())
    }


}
