/*
 * Shows an unpaid order and lets the user cancel it or pay for it with WeChat Pay. onCreate sends
 * the launch intent through onNewIntent, which reads orderID and starts OrderTask. That task
 * either jumps straight to the result screen or calls fillData, which fills the views and starts
 * the countdown in TimeHandler. The cancel and pay buttons start CancelTask and PayTask; the
 * payment outcome comes back later as a PayResultEvent through EventBus. The tasks and the handler
 * reach the screen only through a WeakReference and stop when it is gone, while orderID,
 * isActivity and expiredTime carry state between them.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.models.WxPayment
import com.zalrito.joujou.models.event.PayResultEvent
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.pay.WxPayAct
import com.zalrito.joujou.pay.WxPayHelper
import com.zalrito.joujou.utils.TimeHelper

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

class OrderPayAct : BaseAct() {

    /**
     * Returns the activity itself, so the tasks and dialogs draw their Context from this screen.
     */
    private val context: Context get() = this

    /**
     * Set by OrderTask before fillData runs; onPayResultEvent reads it to choose between
     * launchByActivity and launch.
     */
    private var isActivity: Boolean = false
    /**
     * Filled from the "orderID" extra in onNewIntent; the click lambdas read it at click time, not
     * at creation.
     */
    private var orderID: String = ""
    /**
     * Holds the current time until fillData replaces it with the parsed order expiry; each
     * countdown tick compares the current time against it.
     */
    private var expiredTime: DateTime = DateTime.now()
    /**
     * Created with this screen; onDestroy clears its queue.
     */
    internal var timeHandler = TimeHandler(this)

    /**
     * Loads the order detail off the main thread, showing its message while ApiTask runs.
     */
    private class OrderTask(controller: OrderPayAct, val orderID: String) : ApiTask<Order>(controller.context, "正在加载订单数据……") {

        private val weakController: WeakReference<OrderPayAct> = WeakReference(controller)

        override fun doInBackground(): Order? {
            // If the screen has already been collected, the network call is skipped and null is
            // returned.
            if (weakController.get() == null) {
                return null
            }

            return OrderApi.getInstance().orderDetail(orderID)
        }

        override fun onPostExecute(t: Order?) {
            super.onPostExecute(t)

            if (weakController.get() == null) {
                return
            }

            // Any failure shows a dialog whose only button closes the screen.
            if (isError) {
                val context = weakController.get()!!.context
                MaterialDialog.Builder(context).title("提示").content(exception.errorMsg).positiveText("返回").onPositive { _, _ -> weakController.get()!!.finish() }.show()
            } else {
                // A zero-total order that is already paid skips this page: totalPay 0F with
                // PAY_COMPLETED opens the result screen, while totalPay 12.5 goes on to fillData.
                if (t!!.totalPay == 0F && t.payState == Constant.KEY.PAY_COMPLETED) {
                    if (t.orderType == Constant.KEY.TYPE_ACTIVITY) {
                        PayResultAct.launchByActivity(weakController.get()!!.context, orderID)
                    } else {
                        PayResultAct.launch(weakController.get()!!.context, orderID)
                    }
                    weakController.get()!!.finish()
                } else {
                    // isActivity must be set before fillData, because a later PayResultEvent
                    // depends on it.
                    weakController.get()!!.isActivity = t.orderType == Constant.KEY.TYPE_ACTIVITY
                    weakController.get()!!.fillData(t)
                }
            }
        }
    }

    /**
     * Asks the server to cancel the order; only success or failure matters, so no result is
     * returned.
     */
    private class CancelTask(controller: OrderPayAct, val orderID: String) : ApiTask<Void>(controller.context, "正在取消订单……") {

        private val weakController: WeakReference<OrderPayAct> = WeakReference(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() == null) {
                return null
            }
            OrderApi.getInstance().cancel(orderID)
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)

            if (weakController.get() == null) {
                return
            }

            if (isError) {
                val context = weakController.get()!!.context
                MaterialDialog.Builder(context).title("提示").content(exception.errorMsg).positiveText("返回").onPositive { _, _ -> weakController.get()!!.finish() }.show()
            } else {
                // On success the countdown text is replaced and the cancel/pay row is hidden, so
                // neither action can be run again.
                weakController.get()!!.findViewById<TextView>(R.id.text_time).text = "订单已取消"
                weakController.get()!!.findViewById<LinearLayout>(R.id.ll_control).visibility = View.GONE
            }
        }
    }

    /**
     * Fetches WeChat payment parameters for the order.
     */
    private class PayTask(controller: OrderPayAct, val orderID: String) : ApiTask<WxPayment>(controller.context, "正在请求支付……") {

        private val weakController: WeakReference<OrderPayAct> = WeakReference(controller)

        override fun doInBackground(): WxPayment? {
            if (weakController.get() == null) {
                return null
            }

            return OrderApi.getInstance().payment(orderID)
        }

        override fun onPostExecute(t: WxPayment?) {
            super.onPostExecute(t)

            if (weakController.get() == null) {
                return
            }

            if (isError) {
                val context = weakController.get()!!.context
                MaterialDialog.Builder(context).title("提示").content(exception.errorMsg).positiveText("返回").onPositive { _, _ -> weakController.get()!!.finish() }.show()
            } else {
                val context = weakController.get()!!.context
                // Starts the WeChat payment; its outcome arrives later in onPayResultEvent, not
                // here.
                WxPayHelper.start(context, t!!)
            }
        }
    }

    // Refreshes the payment countdown once a second until the order expires
    internal class TimeHandler(controller: OrderPayAct) : Handler() {

        private val weakController: WeakReference<OrderPayAct> = WeakReference(controller)

        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (weakController.get() == null) {
                return
            }

            val controller = weakController.get()

            val now = DateTime.now()
            // A null or empty result from buildOrderTimeAgo counts as expiry: the order detail
            // screen opens and no further tick is scheduled.
            val result = TimeHelper.buildOrderTimeAgo(now, controller!!.expiredTime)
            if (result.isNullOrEmpty()) {
                OrderDetailAct.launch(controller.context, controller.orderID)
            } else {
                controller.findViewById<TextView>(R.id.text_time).text = "订单将在 " + result + " 后自动取消，请尽快支付！"
                // Each tick schedules the next one: after 1000 ms a runnable sends an empty
                // message (what = 96), which comes back into handleMessage.
                controller.timeHandler.postDelayed({ controller.timeHandler.sendEmptyMessage(96) }, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_order_pay)
        // Registration here is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)

        showBackBtn()

        // Sends the first intent down the same path as any later one, so orderID is read and the
        // load starts in one place.
        onNewIntent(intent)

        findViewById<TextView>(R.id.text_cancel).setOnClickListener { CancelTask(this, orderID).execute() }
        findViewById<TextView>(R.id.text_pay).setOnClickListener { PayTask(this, orderID).execute() }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // The countdown holds this screen and would open the order detail at expiry.
        timeHandler.removeCallbacksAndMessages(null)
    }

    /**
     * MAIN mode keeps the screen changes and dialogs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayResultEvent(event: PayResultEvent) {
        // Any code other than WX_PAY_SUCCESS only shows a dialog with the code and message, and
        // the screen stays open.
        when (event.code) {
            WxPayAct.WX_PAY_SUCCESS -> {
                if (isActivity) {
                    PayResultAct.launchByActivity(context, orderID)
                } else {
                    PayResultAct.launch(context, orderID)
                }
                finish()
            }
            else -> MaterialDialog.Builder(context).title("提示").content("支付结果  code:${event.code}  ${event.message}").show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillData(o: Order) {
        // The screen is left only when orderState differs from STATE_NORMAL and payState differs
        // from PAY_WAIT_PAY; if either one matches, the page is filled.
        if (o.orderState != Constant.KEY.STATE_NORMAL && o.payState != Constant.KEY.PAY_WAIT_PAY) {
            OrderDetailAct.launch(context, orderID)
            finish()
            return
        }

        findViewById<LinearLayout>(R.id.ll_goods).setOnClickListener { OrderItemAct.launch(context, o.items) }

        // The first item decides the layout and supplies the preview, so items must hold at least
        // one entry.
        val item = o.items[0]
        // Activity orders show the contact and activity blocks; all other orders show the address
        // and goods blocks instead.
        if (item.goodsType == Constant.KEY.TYPE_ACTIVITY) {
            findViewById<LinearLayout>(R.id.ll_address_content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.ll_goods_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_activity).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_contact).visibility = View.VISIBLE

            findViewById<TextView>(R.id.text_order_contact).text = o.contact
            findViewById<TextView>(R.id.text_order_mobile).text = o.mobileNumber

            findViewById<TextView>(R.id.text_activity_label).text = item.label
            findViewById<TextView>(R.id.text_activity_address).text = item.useAddress
            // The start is shown as a full date-time and the end only as hours and minutes.
            findViewById<TextView>(R.id.text_activity_time).text = TimeHelper.parseToISODateTimeStr(item.onUseTime) + " - " + TimeHelper.parseToHHMM(item.offUseTime)
            findViewById<TextView>(R.id.text_activity_count).text = item.count.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_address_content).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.ll_goods_content).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_activity).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_contact).visibility = View.GONE

            findViewById<TextView>(R.id.text_contact).text = "收货人：" + o.contact
            findViewById<TextView>(R.id.text_mobile).text = o.mobileNumber
            findViewById<TextView>(R.id.text_address).text = "收货地址：" + o.provinceName + o.cityName + o.countyName + o.address

            // The count is summed over all items, so items with counts 2 and 3 show 5.
            findViewById<TextView>(R.id.text_goods).text = "订单商品（" + o.items.sumBy { it.count } + "件）"
            Glide.with(context).load(item.zoomImg).crossFade().into(findViewById<ImageView>(R.id.img_goods))
            findViewById<TextView>(R.id.text_label).text = item.label
            findViewById<TextView>(R.id.text_sub_label).text = item.specLabel
            // Only the first item's price is shown, e.g. payPrice 9.9 and count 2 give "￥9.90 ×
            // 2".
            findViewById<TextView>(R.id.text_price).text = String.format("￥%.2f × %d", item.payPrice, item.count)
        }

        findViewById<TextView>(R.id.text_order_id).text = o.orderID
        findViewById<TextView>(R.id.text_order_time).text = TimeHelper.parseToISODateTimeStr(o.createTime)
        findViewById<TextView>(R.id.text_order_fee).text = String.format("￥%.2f", o.totalFee)
        // The coupon is shown as a deduction and shipping as an addition; totalPay is displayed as
        // given and not computed here.
        findViewById<TextView>(R.id.text_order_coupon).text = String.format("-￥%.2f", o.couponFee)
        findViewById<TextView>(R.id.text_order_delivery).text = String.format("+￥%.2f", o.shipFee)
        findViewById<TextView>(R.id.text_order_pay).text = String.format("￥%.2f", o.totalPay)
        findViewById<TextView>(R.id.text_pay).text = String.format("微信支付（￥%.2f）", o.totalPay)

        // The expiry must be parsed before the countdown starts, because the first tick reads
        // expiredTime.
        expiredTime = TimeHelper.parseToISODateTime(o.expiredTime)
        // A delay of 0 runs the first tick on the next pass of the message loop, after the views
        // are filled.
        timeHandler.postDelayed({ timeHandler.sendEmptyMessage(96) }, 0)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent leaves the current order and its display unchanged.
        if (intent == null) {
            return
        }

        orderID = intent.getStringExtra("orderID")

        // Without an order id the screen closes without loading anything.
        if (orderID.isEmpty()) {
            finish()
        } else {
            OrderTask(this, orderID).execute()
        }
    }

    companion object {

        /**
         * Puts the order id under the "orderID" extra, the same key that onNewIntent reads.
         */
        fun launch(context: Context, orderID: String) {
            context.startActivity(Intent(context, OrderPayAct::class.java).putExtra("orderID", orderID))
        }
    }
}
