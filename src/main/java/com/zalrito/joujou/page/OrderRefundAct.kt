/*
 * Collects a refund reason for one order and submits it. launch passes the order ID as an
 * "orderID" extra, and onNewIntent reads it, closing the screen if it is empty. The refund button
 * runs attemptRefund, which checks the trimmed reason and then starts RefundTask. On success the
 * task shows a toast, posts a RefundEvent and closes the screen. On failure it shows the server's
 * message in a dialog whose button closes the screen.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.R
import com.zalrito.joujou.models.event.RefundEvent
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_order_refund.*
import org.greenrobot.eventbus.EventBus

class OrderRefundAct : BaseAct() {

    private val context: Context = this

    /**
     * Stays empty until onNewIntent reads the extra. An empty ID makes the screen finish.
     */
    private var orderID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_order_refund)

        showBackBtn()
        onNewIntent(intent)

        btn_refund.setOnClickListener { attemptRefund() }
    }

    private fun attemptRefund() {
        // The text is trimmed, so a reason made only of spaces counts as empty.
        val refund = edit_refund.text.toString().trim()

        if (refund.isEmpty()) {
            Toast.makeText(context, "请输入退款原因", Toast.LENGTH_SHORT).show()
            edit_refund.requestFocus()
        } else if (refund.length > 1000) {
            Toast.makeText(context, "退款原因不能大于1000字", Toast.LENGTH_SHORT).show()
            edit_refund.requestFocus()
        } else {
            RefundTask(this, orderID, refund).execute()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            orderID = intent.getStringExtra("orderID")

            if (orderID.isEmpty()) {
                finish()
            } else {
                text_refund.text = "退款订单：$orderID"
            }
        }
    }

    /**
     * A nested class with a weak reference, so a request that is still running does not keep a
     * closed activity in memory. The order ID and reason are copied in when the task is built.
     */
    private class RefundTask(controller: OrderRefundAct, val orderID: String, val refund: String) : ApiTask<Void>(controller.context, "正在提交申请……") {

        private val weakController: WeakReference<OrderRefundAct> = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            // If the activity is already gone, no request is sent and the task just returns null.
            if (weakController.get() != null) {
                OrderApi.getInstance().refund(orderID, refund)
            }

            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)

            if (weakController.get() != null) {
                // isError and exception are ApiTask state, read here after super.onPostExecute has
                // run.
                if (isError) {
                    val context = weakController.get()!!.context
                    MaterialDialog.Builder(context)
                            .title("提示")
                            .content(exception.errorMsg)
                            .positiveText("返回")
                            .onPositive { _, _ -> weakController.get()!!.finish() }
                            .show()
                } else {
                    Toast.makeText(weakController.get()!!.context, "提交成功", Toast.LENGTH_SHORT).show()
                    // Tells any subscriber on the default EventBus about the refund, then closes
                    // this screen.
                    EventBus.getDefault().post(RefundEvent())
                    weakController.get()!!.finish()
                }
            }
        }
    }

    companion object {
        fun launch(context: Context, orderID: String) {
            context.startActivity(Intent(context, OrderRefundAct::class.java).putExtra("orderID", orderID))
        }
    }
}
