/*
 * Looks up whether an order has been paid and shows the result. launch and launchByActivity both
 * pass "orderID", and launchByActivity also sets "isActivity", which switches the success wording
 * to appointment text. onNewIntent stores these values and starts a PayResultTask; the refresh
 * button starts another. Each task shows the progress view and disables refresh while it runs,
 * then restores both. Only a paid result changes the page to its success state.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.zalrito.joujou.R
import com.zalrito.joujou.models.PayResult
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_pay_result.*

class PayResultAct : BaseAct() {

    private val context: Context = this

    private var orderID = ""
    // True only when the screen was started through launchByActivity.
    private var isActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_pay_result)

        showBackBtn()
        onNewIntent(intent)

        btn_fresh.setOnClickListener {
            // Each tap starts a new query. The button stays disabled until that query answers.
            PayResultTask(this, orderID).execute()
        }
        btn_order.setOnClickListener {
            MyOrderAct.launch(context)
            // Finishing here means pressing back from the order list does not return to this
            // result page.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            isActivity = intent.getBooleanExtra("isActivity", false)
            orderID = intent.getStringExtra("orderID")

            if (orderID.isEmpty()) {
                finish()
            } else {
                // Every intent with a non-empty ID starts a new status query, including the first
                // one from onCreate.
                PayResultTask(this, orderID).execute()
            }
        }
    }

    private class PayResultTask(controller: PayResultAct, val orderID: String) : ApiTask<PayResult>(controller.context, "") {

        /**
         * Weak, so a query that is still running does not keep a closed activity in memory.
         */
        private val weakController: WeakReference<PayResultAct> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()

            if (weakController.get() != null) {
                weakController.get()!!.progress_view.visibility = View.VISIBLE
                weakController.get()!!.btn_fresh.isEnabled = false
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): PayResult? {
            // If the activity is gone, nothing is queried. onPostExecute then does nothing,
            // because it makes the same check.
            return if (weakController.get() == null) {
                null
            } else {
                OrderApi.getInstance().payResult(orderID)
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(t: PayResult?) {
            super.onPostExecute(t)

            // Every answer, a failed query too, hides the progress view and re-enables refresh.
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                controller.progress_view.visibility = View.GONE
                controller.btn_fresh.isEnabled = true

                // An unpaid result or an error leaves the image and texts as they were, so the
                // user can tap refresh again.
                if (!isError && t != null && t.isPay) { // 支付成功
                    Glide.with(controller.context)
                            .load(R.drawable.ic_pay_success)
                            .into(controller.img_pay_result)

                    controller.text_pay_result.text = if (controller.isActivity) {
                        "恭喜您已预约成功！"
                    } else {
                        "订单 $orderID 已支付成功！"
                    }
                    controller.btn_order.text = if (controller.isActivity) {
                        "查看预约"
                    } else {
                        "查看订单"
                    }
                    controller.btn_order.visibility = View.VISIBLE
                    // Refresh is hidden, since a paid order needs no more queries.
                    controller.btn_fresh.visibility = View.GONE

                    if (t.isAgentOrder) {
                        // For agent orders this replaces either of the messages set above,
                        // including the appointment text.
                        controller.text_pay_result.text = "恭喜您已成为99店主，获得专属资格，携手好友一起开启创业之旅！"
                    }
                }
            }
        }
    }

    companion object {
        fun launch(context: Context, orderID: String) {
            context.startActivity(Intent(context, PayResultAct::class.java).putExtra("orderID", orderID))
        }

        fun launchByActivity(context: Context, orderID: String) {
            val intent = Intent(context, PayResultAct::class.java).putExtra("orderID", orderID)
            // Same extras as launch, plus the flag that selects the appointment wording.
            intent.putExtra("isActivity", true)
            context.startActivity(intent)
        }
    }
}
