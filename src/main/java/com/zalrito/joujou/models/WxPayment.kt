package com.zalrito.joujou.models

/**
 * 微信支付参数, copied into the WeChat PayReq.
 */
data class WxPayment(
    var appID: String = "",
    var partnerID: String = "",
    var prepayID: String = "",
    var packageStr: String = "",
    var nonceStr: String = "",
    var timeStamp: String = "",
    var sign: String = ""
)
