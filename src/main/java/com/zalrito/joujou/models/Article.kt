/*
 * Four string fields, all empty by default, so it can be built without arguments.
 */
package com.zalrito.joujou.models

data class Article(
    var label: String = "",
    var subLabel: String = "",
    var coverImg: String = "",
    var webPage: String = ""
)
