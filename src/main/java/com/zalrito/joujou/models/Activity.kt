package com.zalrito.joujou.models

/**
 * 活动首页: the whole ACTIVITY_INDEX response.
 */
data class Activity(
    var banners: List<Banner> = listOf(),
    var goods: List<Goods> = listOf(),
    var articles: List<Article> = listOf()
)
