/*
 * Exercises the order screens (pay, pay result, my orders, detail, progress, items, refund) under
 * Robolectric against the in-process stub store, checking both what the screens show and the state
 * the store ends in. Each test signs in with its own number through user(), which adds one address
 * and places orders straight through OrderApi. It then opens a screen with the order ID in the
 * "orderID" extra and polls with until{} while loads run in the background. To force a case, tests
 * change the live store order (payState, orderState, shipState) and read the result back on screen
 * or in the store.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zalrito.joujou.Constant.KEY
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.page.*
import com.zalrito.joujou.stubserver.Store
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

class OrderTest : AppTest() {

    /** Signs in as 138400000[n] with a Jiangsu address (shipping 10, free from 3 items) and places [orders] orders. */
    private fun user(n: Int, orders: Int = 1, goods: Long = 25, count: Int = 1): List<String> {
        // "%02d" pads n to two digits, so n = 8 signs in as 13840000008; every test passes a
        // different n, so no two tests share a user or its orders.
        login("138400000%02d".format(n))
        AddressApi.instance.add("", "王五", "13840000000", "", "320102", "中山路1号")
        // first() throws if the address list is empty; the order calls below all ship to this one
        // address.
        val addressID = AddressApi.instance.addresses().first().addressID
        // orders = 0 gives an empty list but still leaves the user signed in with an address. IDs
        // come back in placement order, which the my-orders test reverses.
        return (1..orders).map { OrderApi.instance.orderImmediately(goods, 0, count, addressID, 0, "", "", "", "", "") }
    }

    /**
     * Returns the store's own object, so assigning its fields changes what the screens load next;
     * first throws when no order has that ID.
     */
    private fun order(id: String) = store.orders.first { it.orderID == id }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reified so the Intent targets T itself; "orderID" is the extra each order screen reads.
     */
    private inline fun <reified T : Activity> openOrder(id: String) = open<T>(Intent(app, T::class.java).putExtra("orderID", id))
    /**
     * Null while no MaterialDialog is the latest dialog, which lets until{} keep polling instead
     * of failing on the cast.
     */
    private fun shownDialog() = dialog() as? MaterialDialog

    @Test
    fun payAnswersWechatMissingAndCancelHidesControls() {
        val id = user(0)[0]
        val pay = openOrder<OrderPayAct>(id)
        // The ID appears only after the load finishes, so the price text checked next is already
        // filled in.
        until { pay.text(R.id.text_order_id) == id }
        // One item at 19.90 plus 10 shipping (one piece, below the three-piece threshold) gives
        // 29.90.
        assertEquals("微信支付（￥29.90）", pay.text(R.id.text_pay))
        // Lets the scheduler run so the countdown text gets written.
        run()
        assertTrue(pay.text(R.id.text_time).startsWith("订单将在 "))
        pay.click(R.id.text_pay)
        // The pay attempt ends in a dialog whose content holds "code:1", and the store order is
        // still waiting for payment.
        until { shownDialog()?.contentView?.text?.contains("code:1") == true }
        assertEquals(Store.PAY_WAIT_PAY, order(id).payState)
        shownDialog()!!.dismiss()
        pay.click(R.id.text_cancel)
        // Cancelling hides the control bar but keeps the screen open, as the isFinishing check
        // below confirms.
        until { pay.findViewById<View>(R.id.ll_control).visibility == View.GONE }
        assertEquals(Store.PAY_CANCEL, order(id).payState)
        assertFalse(pay.isFinishing)
    }

    @Test
    fun payScreenClosesAfterLoadError() {
        // No order is placed, so the ID "404" matches nothing and the load fails.
        user(1, 0)
        val pay = openOrder<OrderPayAct>("404")
        until { shownDialog()?.contentView?.text?.toString() == "订单不存在" }
        // Confirming the error dialog is what finishes the pay screen.
        shownDialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(pay.isFinishing)
        // a failed status query can be made again
        val res = openOrder<PayResultAct>("404")
        until { res.findViewById<View>(R.id.btn_fresh).isEnabled }
        assertEquals(View.GONE, res.findViewById<View>(R.id.progress_view).visibility)
    }

    @Test
    fun leftPayScreenOpensNothingAtExpiry() {
        val id = user(8)[0]
        // Expiry two seconds ahead; the activity is built by hand so it can be destroyed before
        // that moment.
        order(id).expiredTime = Store.iso(Instant.now().plusSeconds(2))
        val c = Robolectric.buildActivity(OrderPayAct::class.java, Intent(app, OrderPayAct::class.java).putExtra("orderID", id)).setup()
        until { c.get().text(R.id.text_order_id) == id }
        c.pause().stop().destroy()
        // Three seconds passes the expiry by one second, and still no activity may start from the
        // destroyed screen.
        run(3000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun payResultShowsServerState() {
        val id = user(2)[0]
        val res = openOrder<PayResultAct>(id)
        val fresh = res.findViewById<View>(R.id.btn_fresh)
        // The refresh button turns enabled once the first status query has answered.
        until { fresh.isEnabled }
        assertEquals("暂未查询到支付结果", res.text(R.id.text_pay_result))
        assertEquals(View.GONE, res.findViewById<View>(R.id.btn_order).visibility)
        // Marks the order paid directly in the store; the refresh click re-queries and picks this
        // up.
        order(id).payState = Store.PAY_PAID
        fresh.performClick()
        until { res.text(R.id.text_pay_result) == "订单 $id 已支付成功！" }
        // Once paid, refresh is hidden and the button to the order list shows instead.
        assertEquals(View.GONE, fresh.visibility)
        res.click(R.id.btn_order)
        // The order-list button starts MyOrderAct and finishes the result screen.
        assertEquals(MyOrderAct::class.java.name, started().component!!.className)
        assertTrue(res.isFinishing)
    }

    @Test
    fun zeroTotalOrderGoesStraightToResult() {
        // Three pieces reach the free-shipping count, and the test relies on goods 26 bringing the
        // total to zero, so the pay screen forwards straight to the result.
        val id = user(3, goods = 26, count = 3)[0]
        val pay = openOrder<OrderPayAct>(id)
        val res = next<PayResultAct>()
        assertTrue(pay.isFinishing)
        until { res.text(R.id.text_pay_result) == "订单 $id 已支付成功！" }
        order(id).orderState = KEY.STATE_NORMAL // paid, not yet received
        // Even with orderState set back to normal, a paid order opened on the pay screen forwards
        // to the result again.
        openOrder<OrderPayAct>(id)
        next<PayResultAct>()
    }

    @Test
    fun myOrdersLoadSecondPageAndOpenPayment() {
        // Eleven orders fill one page of ten plus one row on a second page.
        val ids = user(4, orders = 11)
        val act = open<MyOrderAct>()
        val rv = act.findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as BaseQuickAdapter<Order, *>
        until { adapter.data.size == 10 }
        run()
        // Scrolling to the end of the first page triggers the load of the second page.
        rv.scrollToPosition(10)
        until { adapter.data.size == 11 }
        // The list shows the newest order first, so it equals the placed IDs in reverse.
        assertEquals(ids.reversed(), adapter.data.map { it.orderID })
        rv.scrollToPosition(0)
        // run() lays the list out again after scrolling back, so position 0 has a view holder.
        run()
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(texts(row).containsAll(listOf("订单编号：${ids.last()}", "等待支付", "共计（1）：￥29.90")))
        row.performClick()
        val next = started()
        // Comparing pairs checks the started screen and its orderID extra in one assertion.
        assertEquals(OrderPayAct::class.java.name to ids.last(), next.component!!.className to next.getStringExtra("orderID"))
    }

    @Test
    fun detailOpensProgressItemsAndTakesRefund() {
        val id = user(5)[0]
        // Paid, so the detail screen stays open; an unpaid order forwards to the pay screen, as
        // the last test shows.
        order(id).payState = Store.PAY_PAID
        val d = openOrder<OrderDetailAct>(id)
        until { d.text(R.id.text_order_id) == id }
        assertEquals("收货人：王五", d.text(R.id.text_contact))
        // The receipt-confirm block stays hidden while the order is not shipped.
        assertEquals(View.GONE, d.findViewById<View>(R.id.rl_complete).visibility)
        d.click(R.id.ll_progress)
        assertTrue(texts(next<OrderProgressAct>()).contains("订单已提交，等待支付"))
        d.click(R.id.ll_goods)
        assertTrue(texts(next<OrderItemAct>()).containsAll(listOf("儿童拼音认知卡", "￥19.90 × 1")))
        d.click(R.id.text_refund)
        val r = next<OrderRefundAct>()
        // With the reason empty, only a toast appears and nothing reaches the store.
        r.click(R.id.btn_refund)
        assertEquals("请输入退款原因", ShadowToast.getTextOfLatestToast())
        // Padded with spaces; the store receives the trimmed reason, as the check below shows.
        r.findViewById<EditText>(R.id.edit_refund).setText(" 尺码不合适 ")
        r.click(R.id.btn_refund)
        until { r.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Store.PAY_REFUNDING to "尺码不合适", order(id).let { it.payState to it.refundReason })
        // The detail screen, still open behind the refund screen, relabels and disables its refund
        // button.
        until { d.text(R.id.text_refund) == "退款中……" }
        assertFalse(d.findViewById<View>(R.id.text_refund).isEnabled)
    }

    @Test
    fun confirmReceiptCompletesShippedOrder() {
        val id = user(6)[0]
        // Paid and shipped is the state in which the confirm-receipt block is shown.
        order(id).apply { payState = Store.PAY_PAID; shipState = KEY.DELIVER_IS_SEND }
        val d = openOrder<OrderDetailAct>(id)
        val complete = d.findViewById<View>(R.id.rl_complete)
        until { d.text(R.id.text_order_id) == id }
        assertEquals(View.VISIBLE, complete.visibility)
        d.click(R.id.text_complete)
        until { complete.visibility == View.GONE }
        assertEquals(Store.STATE_COMPLETED, order(id).orderState)
        assertEquals("已确认收货，订单完成", d.text(R.id.text_progress))
    }

    @Test
    fun orderStateDecidesLabelAndScreen() {
        // Destructures the first two placed IDs; one is cancelled through the API before any
        // screen opens.
        val (cancelled, unpaid) = user(7, orders = 2)
        OrderApi.instance.cancel(cancelled)
        val d = openOrder<OrderDetailAct>(cancelled)
        until { d.text(R.id.text_refund) == "订单已取消" }
        assertFalse(d.findViewById<View>(R.id.text_refund).isEnabled)
        assertEquals(View.GONE, d.findViewById<View>(R.id.rl_complete).visibility)
        // An unpaid order on the detail screen forwards to OrderPayAct and finishes itself.
        val d2 = openOrder<OrderDetailAct>(unpaid)
        assertEquals(OrderPayAct::class.java.name, started().component!!.className)
        assertTrue(d2.isFinishing)
        // orderState(order, pay, delivery): a completed or deleted order wins over the pay state;
        // under normal, waiting, cancelled and refunding come from the pay state whatever the
        // delivery; only a completed payment reads delivery, where wait, sent and empty give the
        // last three labels.
        val s = MyOrderAct.Companion
        assertEquals(listOf("已完成", "已删除", "等待支付", "已取消", "退款中", "等待发货", "已发货", "已完成"), listOf(
                s.orderState(KEY.STATE_COMPLETED, KEY.PAY_WAIT_PAY, ""), s.orderState(KEY.STATE_DELETED, KEY.PAY_WAIT_PAY, ""),
                s.orderState(KEY.STATE_NORMAL, KEY.PAY_WAIT_PAY, KEY.DELIVER_IS_SEND), s.orderState(KEY.STATE_NORMAL, KEY.PAY_CANCEL, ""),
                s.orderState(KEY.STATE_NORMAL, KEY.PAY_REFUNDING, KEY.DELIVER_IS_SEND), s.orderState(KEY.STATE_NORMAL, KEY.PAY_COMPLETED, KEY.DELIVER_WAIT_SEND),
                s.orderState(KEY.STATE_NORMAL, KEY.PAY_COMPLETED, KEY.DELIVER_IS_SEND), s.orderState(KEY.STATE_NORMAL, KEY.PAY_COMPLETED, "")))
    }
}
