/*
 * Shows a countdown from three, one step per second, then opens login if the stored session is not
 * valid, or else closes itself. The countdown runs through a Handler that holds the activity
 * weakly and reposts itself after each tick.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import com.zalrito.joujou.R
import com.zalrito.joujou.models.TokenKeeper
import kotlinx.android.synthetic.main.act_splash.*
import java.lang.ref.WeakReference

class SplashAct : AppCompatActivity() {

    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, SplashAct::class.java))
        }
    }

    private val context: Context = this
    private var time = 3
    internal val timeHandler = TimeHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_splash)
        // Ticks run at one, two and three seconds: time goes 3 to 2 ("2s"), to 1 ("1s"), then to
        // 0, which decides, so "0s" is never shown. handleMessage does not read the message code.
        timeHandler.postDelayed({ timeHandler.sendEmptyMessage(96) }, 1000)
    }

    override fun onDestroy() {
        // Queued ticks hold this instance: a destroyed one must not go on to login or finish.
        timeHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Left empty so the back key cannot skip the countdown.
     */
    override fun onBackPressed() {
    }

    internal class TimeHandler(controller: SplashAct) : Handler() {

        private val weakController = WeakReference(controller)

        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val controller = weakController.get()
            if (controller != null) {
                controller.time -= 1
                if (controller.time <= 0) {
                    // A valid session finishes the splash, leaving whatever activity lies beneath
                    // it.
                    if (!TokenKeeper.read().isSessionValid) {
                        LoginAct.launchBySingleTask(controller.context)
                    } else {
                        controller.finish()
                    }
                } else {
                    controller.text_splash.text = "${controller.time}s"
                    controller.timeHandler.postDelayed({ controller.timeHandler.sendEmptyMessage(96) }, 1000)
                }
            }
        }
    }
}
