/*
 * Base activity for the app's pages. It forwards resume, pause and every touch event to the
 * Bugtags library, and provides a shared up button that closes the page.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.MotionEvent

import com.bugtags.library.Bugtags

@SuppressLint("Registered")
open class BaseAct: AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        Bugtags.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        Bugtags.onPause(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        Bugtags.onDispatchTouchEvent(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    protected fun showBackBtn() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    /**
     * Back only finishes the activity, so both the up button and the back key close the page
     * without any other back handling.
     */
    override fun onBackPressed() {
        this.finish()
    }
}
