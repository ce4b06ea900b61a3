/*
 * Groups the lists of one home payload: banners, tags, articles, flash goods and three separate
 * lists of specials, each starting as an empty mutable list.
 */
package com.zalrito.joujou.models

class HomeData(
    var banners: MutableList<Banner> = mutableListOf(),
    var tags: MutableList<Tag> = mutableListOf(),
    var articles: MutableList<Article> = mutableListOf(),
    var flashGoods: MutableList<Goods> = mutableListOf(),
    var bannerSpecials: MutableList<Special> = mutableListOf(),
    var fixedSpecials: MutableList<Special> = mutableListOf(),
    var footSpecials: MutableList<Special> = mutableListOf()
)
