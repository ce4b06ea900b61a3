/*
 * Rounds the corners of each bitmap Glide loads by painting the source through a shader onto a new
 * ARGB_8888 bitmap of the same size. The bitmap is taken from Glide's pool when one is available
 * and allocated otherwise. The corner radius is fixed once at construction. Output keeps the
 * source dimensions; outWidth and outHeight are not used.
 */
package com.zalrito.joujou.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import kotlin.jvm.JvmOverloads

class GlideRoundTransform @JvmOverloads constructor(context: Context, dp: Int = 6) :
        BitmapTransformation(context) {

    private var radius: Float = 0f

    init {
        // Converts dp to pixels with the system display density rather than the passed context,
        // e.g. 6 dp at density 2.0 gives a 12 px radius.
        this.radius = dp * Resources.getSystem().displayMetrics.density
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        return roundCrop(pool, toTransform)
    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap?): Bitmap? {
        if (source == null) return null

        // Reuses a pooled bitmap of the exact source size when the pool has one, which avoids a
        // fresh allocation.
        var result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
        if (result == null) {
            result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(result!!)
        val paint = Paint()
        // CLAMP shading maps source pixels one-to-one from the origin, so filling the full-size
        // round rect copies the source with only the corners cut away.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        canvas.drawRoundRect(rectF, radius, radius, paint)
        return result
    }

    override fun getId(): String {
        // The cache key includes the rounded radius so different radii cache separately, e.g. a
        // 12.0 px radius appends "12" to the class name.
        return javaClass.name + Math.round(radius)
    }

}
