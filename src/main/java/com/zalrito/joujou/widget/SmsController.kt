/*
 * Validates the typed mobile number, sends a verification code in the background, and on success
 * runs a 60-second countdown on the send button. Each second, a posted runnable sends a message to
 * TimeHandler, which updates the button and schedules the next tick until time reaches zero. Both
 * nested classes hold the controller weakly, so a collected controller silently ends the send or
 * the countdown. The owner should call onDestroy when the screen goes away to drop pending ticks.
 */
package com.zalrito.joujou.widget

import android.content.Context
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.zalrito.joujou.R
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.RegularHelper

import java.lang.ref.WeakReference

class SmsController(val context: Context, val btnSend: Button, val editMobile: EditText) {

    /**
     * Seconds left in the countdown, reset to 60 after each successful send.
     */
    private var time = 60
    private var timeHandler = TimeHandler(this)

    fun attemptSendSms() {
        val mobile = editMobile.text.toString().trim()
        if (mobile.isEmpty()) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show()
            editMobile.requestFocus()
        } else if (!RegularHelper.verifyMobile(mobile)) {
            Toast.makeText(context, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
            editMobile.requestFocus()
        } else {
            // Reached only for a non-empty number that RegularHelper.verifyMobile accepts.
            Task(this, mobile).execute()
        }
    }

    fun onDestroy() {
        // Passing null removes every pending callback and message on the handler, which stops the
        // countdown.
        timeHandler.removeCallbacksAndMessages(null)
    }

    private class Task(controller: SmsController, val mobile: String) : ApiTask<Void>(controller.context, "验证码发送中...") {
        private val weakController = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            // Skips the network call if the controller has already been collected.
            if (weakController.get() != null) {
                AccountApi.instance.sendVerifyCode(mobile)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // Starts the countdown only when the task reports no error and the controller is still
            // alive.
            if (!isError && weakController.get() != null) {
                val controller = weakController.get()!!
                Toast.makeText(controller.context, "验证码已发送", Toast.LENGTH_SHORT).show()
                controller.time = 60
                // The first tick arrives one second later and shows "60s" with the button
                // disabled.
                controller.timeHandler.postDelayed({ controller.timeHandler.sendEmptyMessage(0x60) }, 1000)
            }
        }
    }

    // Counts down once per second and re-enables the send button when the time is up
    private class TimeHandler(controller: SmsController) : Handler() {

        private val weakController = WeakReference(controller)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val controller = weakController.get()
            controller?.run {
                // While time is positive, the button is disabled and shows the remaining seconds;
                // at zero it is re-enabled with its label and primary color restored.
                btnSend.text = if (time <= 0) "发送验证码" else time.toString() + "s"
                btnSend.setTextColor(ContextCompat.getColor(context, if (time <= 0) R.color.text_primary else R.color.text_secondary))
                btnSend.isEnabled = time <= 0

                if (time <= 0) {
                    onDestroy()
                } else {
                    // Counts down one second per tick, so a countdown from 60 runs 61 ticks before
                    // the button is re-enabled.
                    controller.time -= 1
                    controller.timeHandler.postDelayed({ controller.timeHandler.sendEmptyMessage(0x60) }, 1000)
                }
            }
        }
    }
}
