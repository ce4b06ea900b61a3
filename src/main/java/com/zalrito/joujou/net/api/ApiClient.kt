/*
 * Sends blocking HTTP GET and POST calls through one shared OkHttp client and returns the response
 * body as a string, turning every failure into an ApiException. Each public method builds a
 * request from newBuilderWithToken, stamps it with a random integer tag and hands it to
 * doHttpRequest. The tag also acts as a mode switch: tags below 100 (get, post) make doHttpRequest
 * check the JSON business code, while tags from 100 to 199 (getBase, postBase) return any
 * successful body without checking it.
 */
package com.zalrito.joujou.net.api

import android.text.TextUtils
import android.util.Log

import com.zalrito.joujou.models.TokenKeeper

import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * @description: HTTP请求客户端
 */
class ApiClient private constructor() {
    private object Holder {
        val INSTANCE = ApiClient()
    }

    companion object {
        val instance by lazy {
            Holder.INSTANCE
        }

        private val TAG = ApiClient::class.java.simpleName!!
        private var HEADER_TOKEN = "Token"  // 请求头中携带token的键
        private var RETURN_CODE_SUCCESS = "OK"
        private var RETURN_CODE_UNLOGIN = "UNLOGIN"
        private var JSON_ERROR_CODE = "resultCode"
        private var JSON_ERROR_MESSAGE = "resultMsg"
        private var UNKNOWN_ERROR_MESSAGE = "未知错误"
        private val JSON = MediaType.parse("application/json; charset=utf-8")    // POST请求参数的类型

        /**
         * One client is shared by every request, so its 10-second connect, write and read timeouts
         * apply to all calls.
         */
        private var client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)    // 超时时间
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

        /**
         * Supplies the request tags; besides labeling log lines, the range a tag falls in decides
         * whether the business code is checked.
         */
        private var randomTag = Random()    // 随机数，用于区分不同请求的日志
    }

    // region 拼接不同的构造器
    private fun newBuilderWithToken() =
            TokenKeeper.read().run {
                // Without a valid session the request goes out with no token header at all.
                if (this.isSessionValid)
                    Request.Builder().addHeader(HEADER_TOKEN, token)
                else
                    Request.Builder()
            }

    // endregion

    // region 发送请求
    // 真正去发送请求
    @Throws(ApiException::class)
    private fun doHttpRequest(request: Request): String {
        try {
            // The cast relies on the caller setting an Int tag, as every public method here does.
            val requestTAG = request.tag() as Int
            Log.d(TAG, "$requestTAG request url: " + request.url().toString())
            // Logs only whether a token was sent, as *** or null, and never its value.
            Log.d(TAG, "$requestTAG request token: " + if (request.headers().get(HEADER_TOKEN) != null) "***" else null)

            // execute blocks the calling thread until a response arrives or a timeout fires, so
            // callers run this on a background thread, as ApiTask.doInBackground does.
            val response = client.newCall(request).execute() // 真正调的地方!!!!

            val body = response.body().string()
            Log.d(TAG, "$requestTAG response code: " + response.code())
            Log.d(TAG,
                    "$requestTAG response body: " + if (TextUtils.isEmpty(body))
                        "body is empty!"
                    else
                        body)

            if (response.isSuccessful) {
                // 标签小于100的请求需要校验返回的JSON业务码
                if (requestTAG < 100) {
                    val jo = JSONObject(body)
                    // 在返回码正确的情况下再判断是否登录，如果返回码不正确则不关心是否需要登录
                    // 需要登录
                    val resultCode = jo.optString(JSON_ERROR_CODE)
                    // UNLOGIN is tested before the generic check because it also differs from OK,
                    // so swapping the two would report an expired login as a plain error. A
                    // missing resultCode reads as an empty string and fails the OK test.
                    if (RETURN_CODE_UNLOGIN == resultCode) {
                        throw ApiException(ApiException.ERROR_NEED_LOGIN,
                                jo.optString(JSON_ERROR_MESSAGE))
                    }
                    // 返回错误信息
                    if (RETURN_CODE_SUCCESS != resultCode) {
                        throw ApiException(ApiException.ERROR,
                                jo.optString(JSON_ERROR_MESSAGE))
                    }
                }
                return body
            } else {
                // For a non-2xx status, an empty body yields code 400. Otherwise the HTTP status
                // becomes the code: a 500 with a body gives code 500, and a 401 with a body equals
                // ERROR_NEED_LOGIN, which triggers ApiTask's login dialog.
                if (TextUtils.isEmpty(body)) {
                    throw ApiException(ApiException.ERROR, "迷之错误")
                } else {
                    throw ApiException(response.code(), UNKNOWN_ERROR_MESSAGE)
                }
            }
        } catch (e: JSONException) {
            // This is reached when a checked body is not a JSON object, for example an HTML page
            // returned with status 200 and a tag below 100.
            e.printStackTrace()
            throw ApiException(ApiException.ERROR, "服务器返回数据格式有错误")
        } catch (e: IOException) {
            e.printStackTrace()
            throw ApiException(ApiException.ERROR, "网络错误，请稍晚再试")
        }
    }

    // 设置请求ID，用于区分日志；get/post 的ID小于100，会校验返回的业务码
    @Throws(ApiException::class)
    operator fun get(url: String): String {
        // nextInt(100) gives a tag from 0 to 99, so this response's business code is checked.
        val request = newBuilderWithToken().url(url).tag(randomTag.nextInt(100)).build()
        Log.d(TAG, "————————————————————————————————————————")
        return doHttpRequest(request)
    }

    @Throws(ApiException::class)
    fun getBase(url: String): String {
        // Adding 100 gives a tag from 100 to 199, so any 2xx body is returned without reading
        // resultCode.
        val request = newBuilderWithToken().url(url).tag(100 + randomTag.nextInt(100)).build()
        Log.d(TAG, "————————————————————————————————————————")
        return doHttpRequest(request)
    }

    @Throws(ApiException::class)
    fun post(url: String): String {
        val requestBody = RequestBody.create(JSON, "")
        val request = newBuilderWithToken()
                .url(url)
                .tag(randomTag.nextInt(100))
                .post(requestBody)
                .build()

        Log.d(TAG, "————————————————————————————————————————")
        Log.d(TAG, request.tag().toString() + " post params: ")
        return doHttpRequest(request)
    }

    @Throws(ApiException::class)
    fun post(url: String, json: String): String {
        val requestBody = RequestBody.create(JSON, json)
        val request = newBuilderWithToken()
                .url(url)
                .tag(randomTag.nextInt(100))
                .post(requestBody)
                .build()

        Log.d(TAG, "————————————————————————————————————————")
        Log.d(TAG, request.tag().toString() + " post params: " + json)
        return doHttpRequest(request)
    }

    @Throws(ApiException::class)
    fun postBase(url: String): String {
        val requestBody = RequestBody.create(JSON, "")
        val request = newBuilderWithToken()
                .url(url)
                .tag(100 + randomTag.nextInt(100))
                .post(requestBody)
                .build()

        Log.d(TAG, "————————————————————————————————————————")
        Log.d(TAG, request.tag().toString() + " post params: ")
        return doHttpRequest(request)
    }

    @Throws(ApiException::class)
    fun postBase(url: String, json: String): String {
        val requestBody = RequestBody.create(JSON, json)
        val request = newBuilderWithToken()
                .url(url)
                .tag(100 + randomTag.nextInt(100))
                .post(requestBody)
                .build()

        Log.d(TAG, "————————————————————————————————————————")
        Log.d(TAG, request.tag().toString() + " post params: " + json)
        return doHttpRequest(request)
    }
    // endregion
}
