package com.zalrito.joujou.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.zalrito.joujou.MyApp
import java.io.File

object UriHelper {
    /**
     * A new, not yet existing jpg file in the app's cache folder, as a file Uri for UCrop to write
     * the cropped image into.
     */
    val newImageUrl: Uri?
        get() = Uri.fromFile(File(MyApp.instance.cacheDir, "${System.currentTimeMillis()}.jpg"))

    /**
     * The file path behind a file Uri, or the DATA column of a content Uri; null when there is none.
     */
    fun getPathByUri(context: Context, uri: Uri): String? {
        if ("file" == uri.scheme) return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }
}
