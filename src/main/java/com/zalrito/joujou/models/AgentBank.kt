/*
 * Holds a bank name, empty by default, as its only field.
 */
package com.zalrito.joujou.models

data class AgentBank(
    var bankName: String = ""
)
