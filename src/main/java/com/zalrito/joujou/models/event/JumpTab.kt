package com.zalrito.joujou.models.event

/**
 * Asks MainActivity to select the bottom tab at index target.
 */
class JumpTab(val target: Int)
