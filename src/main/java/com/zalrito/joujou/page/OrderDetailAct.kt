/*
 * Shows the details of one order, loaded by the order ID carried in the starting intent. onCreate
 * registers the activity on EventBus and passes the launch intent to onNewIntent, which reads the
 * ID and starts OrderTask. OrderTask fetches the order off the UI thread and hands it to fillData,
 * which picks visibility and texts from the order, payment and shipping states. A RefundEvent or a
 * successful CompleteTask runs OrderTask again, so the screen shows the new state. Both tasks hold
 * the activity through a WeakReference and drop their result if it is gone, and an API error shows
 * a dialog whose button closes the screen.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.Constant.KEY
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.models.event.RefundEvent
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_order_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 订单详情
 */
class OrderDetailAct : BaseAct() {
    companion object {

        /**
         * 快速启动
         */
        fun launch(context: Context, orderID: String) {
            // The extra key "orderID" must match the key onNewIntent reads.
            val intent = Intent(context, OrderDetailAct::class.java)
            intent.putExtra("orderID", orderID)
            context.startActivity(intent)
        }
    }

    private val context: Context = this

    /**
     * Stays empty until onNewIntent reads an intent; the refund event and both button listeners
     * reload or act on this value.
     */
    private var orderID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_order_detail)
        showBackBtn()

        // Pairs with the unregister in onDestroy; EventBus keeps a strong reference to registered
        // subscribers, so skipping the unregister would keep delivering events to a destroyed
        // activity.
        EventBus.getDefault().register(this)
        // Sends the launch intent down the same path as later intents, so the ID is read and the
        // order loaded in one place.
        onNewIntent(intent)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefundEvent(event: RefundEvent) {
        OrderTask(this, orderID).execute()
    }

    @SuppressLint("SetTextI18n")
    private fun fillData(o: Order) {
        // An unpaid order whose expiry time has passed is treated as cancelled, changing only this
        // in-memory copy, so the cancelled branch below applies instead of a jump to payment.
        if (TimeHelper.parseToISODateTime(o.expiredTime).isBeforeNow && o.payState == KEY.PAY_WAIT_PAY) {
            o.payState = KEY.PAY_CANCEL
        }

        if (o.orderState == KEY.STATE_COMPLETED) {
            rl_complete.visibility = View.GONE
        } else if (o.orderState == KEY.STATE_DELETED) {
            Toast.makeText(context, "订单已删除", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            if (o.payState == KEY.PAY_WAIT_PAY) {
                // An unpaid order goes to the payment screen and this one closes; finish() does
                // not return, so the rest of fillData still runs.
                OrderPayAct.launch(context, orderID)
                finish()

            } else if (o.payState == KEY.PAY_CANCEL) {
                text_refund.isEnabled = false
                text_refund.text = "订单已取消"
                rl_complete.visibility = View.GONE

            } else if (o.payState == KEY.PAY_REFUNDING) {
                text_refund.isEnabled = false
                text_refund.text = "退款中……"
                rl_complete.visibility = View.GONE

            } else if (o.shipState != KEY.DELIVER_IS_SEND) {
                rl_complete.visibility = View.GONE
            }
        }

        // Needs at least one progress entry; only the first is shown, and tapping the row opens
        // the full list.
        val progress = o.progresses[0]
        text_progress.text = progress.label
        text_progress_time.text = TimeHelper.parseToISODateTimeStr(progress.createTime)
        ll_progress.setOnClickListener { OrderProgressAct.launch(context, o.progresses) }
        ll_goods.setOnClickListener { OrderItemAct.launch(context, o.items) }

        val item = o.items[0]
        // The first item's type decides the layout for the whole order: activity orders show
        // contact and usage time, others show the shipping address and goods.
        if (item.goodsType == KEY.TYPE_ACTIVITY) {
            ll_address_content.visibility = View.GONE
            ll_goods_content.visibility = View.GONE
            ll_activity.visibility = View.VISIBLE
            ll_contact.visibility = View.VISIBLE

            text_order_contact.text = o.contact
            text_order_mobile.text = o.mobileNumber

            text_activity_label.text = item.label
            text_activity_address.text = item.useAddress
            // The start is a full date-time string, while the end is shown as hours and minutes
            // only.
            text_activity_time.text = TimeHelper.parseToISODateTimeStr(item.onUseTime) + " - " + TimeHelper.parseToHHMM(item.offUseTime)
            text_activity_count.text = item.count.toString()

        } else {
            ll_address_content.visibility = View.VISIBLE
            ll_goods_content.visibility = View.VISIBLE
            ll_activity.visibility = View.GONE
            ll_contact.visibility = View.GONE

            text_contact.text = "收货人：" + o.contact
            text_mobile.text = o.mobileNumber
            text_address.text = "收货地址：" + o.provinceName + o.cityName + o.countyName + o.address

            // The count is summed over all items, e.g. counts 2 and 3 give "（5件）", while the image
            // and labels below come from the first item only.
            text_goods.text = "订单商品（" + o.items.sumBy { it.count } + "件）"
            Glide.with(context).load(item.zoomImg).crossFade().into(img_goods)
            text_label.text = item.label
            text_sub_label.text = item.specLabel
            // For example, payPrice 12.5 and count 2 give "￥12.50 × 2".
            text_price.text = String.format("￥%.2f × %d", item.payPrice, item.count)
        }

        text_order_id.text = o.orderID
        text_order_time.text = TimeHelper.parseToISODateTimeStr(o.createTime)
        text_order_fee.text = String.format("￥%.2f", o.totalFee)
        // The coupon is shown with a minus sign and delivery with a plus, next to the total and
        // the amount paid.
        text_order_coupon.text = String.format("-￥%.2f", o.couponFee)
        text_order_delivery.text = String.format("+￥%.2f", o.shipFee)
        text_order_pay.text = String.format("￥%.2f", o.totalPay)

        // 申请退款
        text_refund.setOnClickListener { OrderRefundAct.launch(context, orderID) }
        // 确认收货
        text_complete.setOnClickListener { CompleteTask(this, orderID).execute() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let {
            orderID = intent.getStringExtra("orderID")
            // An empty ID closes the screen without loading anything.
            if (orderID.isEmpty()) finish()
            else OrderTask(this, orderID).execute()
        }
    }

    private class OrderTask(controller: OrderDetailAct, val orderID: String) :
        ApiTask<Order?>(controller.context, "正在加载订单数据……") {

        /**
         * The weak reference lets the activity be collected while the request runs.
         */
        private val weakController: WeakReference<OrderDetailAct> = WeakReference(controller)

        override fun doInBackground(): Order? {
            // Skips the network call if the activity is already gone.
            return if (weakController.get() == null) null
            else OrderApi.instance.orderDetail(orderID)
        }

        override fun onPostExecute(t: Order?) {
            super.onPostExecute(t)
            // The activity was collected, so there is nothing to update.
            if (weakController.get() == null) return
            if (isError()) {
                MaterialDialog.Builder(weakController.get()!!.context)
                    .title("提示")
                    .content(getException().errorMsg)
                    .positiveText("返回")
                    .onPositive { _, _ -> weakController.get()!!.finish() }
                    .show()
            } else {
                // A result without an error is assumed to be a non-null order.
                weakController.get()!!.fillData(t!!)
            }
        }
    }

    private class CompleteTask(controller: OrderDetailAct, val orderID: String) :
        ApiTask<Void?>(controller.context, "正在确认收货……") {

        private val weakController: WeakReference<OrderDetailAct> = WeakReference(controller)

        override fun doInBackground(): Void? {
            // Confirms receipt only while the activity is alive; nothing is returned.
            if (weakController.get() != null) {
                OrderApi.instance.complete(orderID)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            if (weakController.get() == null) return
            if (isError()) {
                MaterialDialog.Builder(weakController.get()!!.context)
                    .title("提示")
                    .content(getException().errorMsg)
                    .positiveText("返回")
                    .onPositive { _, _ -> weakController.get()!!.finish() }
                    .show()
            } else {
                // Reloads the order after receipt is confirmed, so fillData sees the completed
                // state and hides the confirm row.
                OrderTask(weakController.get()!!, orderID).execute()
            }
        }
    }
}
