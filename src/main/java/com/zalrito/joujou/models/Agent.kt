/*
 * Holds a list of Goods, empty by default, as its only field.
 */
package com.zalrito.joujou.models

data class Agent(
    var goods: List<Goods> = listOf()
)
