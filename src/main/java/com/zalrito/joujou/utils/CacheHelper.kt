/*
 * Reports and clears Glide's on-disk image cache away from the main thread, using AsyncTasks. The
 * size path walks Glide's default cache directory under the app cache dir in the background. It
 * then hands a megabyte string to the listener on the main thread. The clear path just runs
 * Glide's disk-cache clear in the background.
 */
package com.zalrito.joujou.utils

import android.content.Context
import android.os.AsyncTask
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import java.io.File
import java.util.Locale

object CacheHelper {

    val CACHE_FORMATTER = "%.2fM"

    fun clear(context: Context) {
        ClearGlideCacheTask(context).execute()
    }

    abstract class CacheSizeListener {
        abstract fun onCache(size: String)
    }

    fun getGlideCacheSize(context: Context, listener: CacheHelper.CacheSizeListener) {
        GetDiskCacheSizeTask(listener).execute(File(context.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR))
    }

    private class ClearGlideCacheTask internal constructor(private val context: Context) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg voids: Void): Void? {
            Glide.get(context).clearDiskCache()
            return null
        }
    }

    private class GetDiskCacheSizeTask internal constructor(private val listener: CacheHelper.CacheSizeListener) : AsyncTask<File, Void, Long>() {
        override fun doInBackground(vararg dirs: File): Long? {
            try {
                return dirs.map { calculateSize(it) }
                        .sum()
            } catch (e: RuntimeException) {
                e.printStackTrace()
                return 0L
            }

        }

        override fun onPostExecute(size: Long?) {
            super.onPostExecute(size)
            // Bytes become megabytes with two decimals, so 5242880 bytes gives "5.00M".
            // Locale.ENGLISH keeps the decimal separator a dot.
            listener.onCache(java.lang.String.format(Locale.ENGLISH, CacheHelper.CACHE_FORMATTER, size!!.toFloat() / 1024 / 1024))
        }

        /**
         * Recursive: null counts 0, a file counts its length, and a directory counts the sum of
         * its children. A directory whose listing returns null adds nothing.
         */
        private fun calculateSize(dir: File?): Long {
            if (dir == null) {
                return 0
            }
            if (!dir.isDirectory) {
                return dir.length()
            }
            var result: Long = 0
            val children: Array<File>? = dir.listFiles()
            if (children != null) {
                for (child in children) {
                    result += calculateSize(child)
                }
            }
            return result
        }
    }
}
