package com.zalrito.joujou.models

/**
 * bannerType is one of Constant.KEY.BANNER_*; targetID is a goods, tag or special id by type.
 */
data class Banner(
    var icon: String = "",
    var bannerType: String = "",
    var webPage: String = "",
    var targetID: Long = 0
)
