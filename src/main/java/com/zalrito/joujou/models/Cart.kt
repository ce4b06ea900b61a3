/*
 * A plain data holder whose fields all default to zero, empty or false, so it can be built without
 * arguments.
 */
package com.zalrito.joujou.models

data class Cart(
    var cartID: Long = 0,
    var goodsID: Long = 0,
    var goodsLabel: String = "",
    var specLabel: String = "",
    var zoomImg: String = "",
    var payPrice: Float = 0f,
    var count: Int = 0,
    var selected: Boolean = false
)
