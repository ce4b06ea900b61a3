package com.zalrito.joujou.models

/**
 * 专题. specialType is DESIGN or GOODS.
 */
data class Special(
    var specialID: Long = 0,
    var specialType: String = "",
    var label: String = "",
    var zoomImg: String = "",
    var coverImg: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var goods: List<Goods> = listOf(),
    var specialGoods: List<SpecialGoods> = listOf()
)
