package com.zalrito.joujou.models

/**
 * isPick is set on the client only, for the picked first-level row.
 */
data class Category(
    var categoryID: Long = 0,
    var label: String = "",
    var icon: String = "",
    var childrens: List<Category> = listOf(),
    var isPick: Boolean = false
)
