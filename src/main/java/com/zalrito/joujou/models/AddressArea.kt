package com.zalrito.joujou.models

/**
 * 省市区: value is the area code, children the next level down.
 */
data class AddressArea(
    var text: String = "",
    var value: String = "",
    var children: List<AddressArea> = listOf()
)
