/*
 * Gson helpers that subclasses use to turn a JSON response string into an object or a list. Each
 * overload without a key passes an empty key, and the keyed form then either reads the whole text
 * or first takes one top-level member out of it.
 */
package com.zalrito.joujou.net.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type

open class AbstractApi {
    protected var gson: Gson = Gson()

    protected var parser: JsonParser = JsonParser()

    /**
     * Parses the whole response again on every call, and the cast throws ClassCastException when
     * the root is an array or a primitive rather than an object.
     */
    protected fun getJsonElement(response: String, key: String): JsonElement {
        return (parser.parse(response) as JsonObject).get(key)
    }

    /**
     * 将json字符串转换成实体对象
     */
    @Throws(ApiException::class)
    protected fun <T> fromJson(response: String, classOfT: Class<T>): T {
        return fromJson(response, "", classOfT)
    }

    @Throws(ApiException::class)
    protected fun <T> fromJson(response: String, key: String, classOfT: Class<T>): T {
        return if (key.isEmpty()) {
            gson.fromJson(response, classOfT)
        } else {
            gson.fromJson(getJsonElement(response, key), classOfT)
        }
    }

    /**
     * 将json字符串转换成集合
     */
    @Throws(ApiException::class)
    protected fun <T> fromJsonList(response: String, typeOfT: Type): List<T> {
        return fromJsonList(response, "", typeOfT)
    }

    @Throws(ApiException::class)
    protected fun <T> fromJsonList(response: String, key: String, typeOfT: Type): List<T> {
        return if (key.isEmpty()) {
            gson.fromJson(response, typeOfT)
        } else {
            gson.fromJson(getJsonElement(response, key), typeOfT)
        }
    }
}
