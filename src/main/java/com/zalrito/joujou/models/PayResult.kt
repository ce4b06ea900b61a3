/*
 * Two flags, both false by default; the class holds nothing else.
 */
package com.zalrito.joujou.models

data class PayResult(
    var isPay: Boolean = false,
    var isAgentOrder: Boolean = false
)
