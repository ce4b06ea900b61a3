package com.zalrito.joujou.utils

import android.content.res.Resources

object Utils {
    /**
     * Screen width in pixels. Reads the system metrics, so it works before any Activity exists.
     */
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
