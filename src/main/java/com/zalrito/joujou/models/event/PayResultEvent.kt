package com.zalrito.joujou.models.event

/**
 * code: 0 success, 1 WeChat not installed, 2 WeChat too old, 3 error, 16 cancelled.
 */
class PayResultEvent(val code: Int, val message: String)
