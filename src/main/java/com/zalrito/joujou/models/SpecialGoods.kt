/*
 * Holds a goods id and an image with its size, all zero or empty by default.
 */
package com.zalrito.joujou.models

data class SpecialGoods(
    var goodsID: Long = 0,
    var icon: String = "",
    var width: Int = 0,
    var height: Int = 0
)
