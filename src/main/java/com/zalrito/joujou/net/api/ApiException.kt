/*
 * Carries a numeric code and a message for request failures; the companion codes can be read
 * anywhere but set only inside.
 */
package com.zalrito.joujou.net.api

/**
 * @description: 网络请求，权限验证，服务器业务逻辑问题错误
 */
class ApiException(val code: Int, val errorMsg: String) : Exception() {

    companion object {  // 错误代码
        var SUCCESS = 200
            private set
        var ERROR = 400
            private set
        var ERROR_NEED_LOGIN = 401// 请先登陆
            private set
    }
}
