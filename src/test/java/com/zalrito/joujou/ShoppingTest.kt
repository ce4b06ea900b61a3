/*
 * Walks through shopping end to end: the goods screen and its spec dialog, the cart tab, order
 * confirmation with the address and coupon pickers, and the countdown ticks on flash sales. Each
 * assertion checks both the text on screen and the carts, orders and stock in the stub store.
 * click() and row() locate views by their text. pick() replays an activity started for a result:
 * it opens the picker, taps a row and hands the picker's result back. queued() counts a handler's
 * pending messages by reflection, so the countdown tests can prove ticks neither double nor
 * outlive the screen. confirmPriceRules feeds hand-built orders to fillData to pin down the fee,
 * shipping and coupon arithmetic.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.models.Coupon
import com.zalrito.joujou.models.Delivery
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.models.OrderItem
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.page.AddressAct
import com.zalrito.joujou.page.CartFg
import com.zalrito.joujou.page.GoodsAct
import com.zalrito.joujou.page.OrderConfirmAct
import com.zalrito.joujou.page.OrderCouponAct
import com.zalrito.joujou.page.OrderPayAct
import com.zalrito.joujou.stubserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

class ShoppingTest : AppTest() {

    private fun uid(m: String) = store.userByMobile(m)!!.userID
    /**
     * Recomputed on every call, so it reflects the store after each request.
     */
    private fun cart(m: String) = store.carts.filter { it.userID == uid(m) }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Null when no toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Clicks the shown text that [match]es, or its nearest clickable parent (a list row). */
    private fun click(root: View, match: (String) -> Boolean) {
        // Only shown TextViews count, and first throws when none matches.
        var v = all(root).first { it is TextView && it.isShown && match(it.text.toString()) }
        // Climbs from the text to the first ancestor with a click listener, such as the row that
        // holds the label.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Runs queued work so the click's effects show before the next step.
        run()
    }

    private fun row(list: View, label: String): View {
        var v = all(list).first { it is TextView && it.text.toString() == label }
        // Climbs until the view is a direct child of list, which is the row holding the label.
        while (v.parent !== list) v = v.parent as View
        return v
    }

    /**
     * A plain activity only to launch from.
     */
    private fun host() = open<Activity>()

    /** Opens the goods screen for [id] and waits until it shows the goods' label. */
    private fun goods(id: Long): GoodsAct {
        GoodsAct.launch(host(), id)
        val a = next<GoodsAct>()
        until { a.text(R.id.text_label) == store.goods[id]!!.label }
        return a
    }

    /** GoodsSpecFg's view, shown by the goods screen's [button]. */
    private fun specFg(a: GoodsAct, button: Int): View {
        a.tap(button)
        run()
        // The spec dialog fragment is looked up by its "specDialog" tag; run() above lets its view
        // get created.
        return (a.supportFragmentManager.findFragmentByTag("specDialog") as DialogFragment).view!!
    }

    /** Picks in the activity [from] started for a result, and hands the result back. */
    private inline fun <reified T : Activity> pick(from: Activity, noinline match: (String) -> Boolean) {
        val req = shadowOf(from).nextStartedActivityForResult
        // Opens the picker with the exact request intent, so its extras match what the caller
        // sent.
        val picker = open<T>(req.intent)
        until { all(picker.window.decorView).any { it is TextView && match(it.text.toString()) } }
        click(picker.window.decorView, match)
        assertTrue(picker.isFinishing)
        // Passes the picker's result code and data back to the caller's onActivityResult.
        shadowOf(from).receiveResult(req.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        run()
    }

    private inline fun <reified T : Activity> startedOf(): Intent {
        var i: Intent? = null
        // Skips started activities of other classes until one targets T.
        until { i = shadowOf(app).nextStartedActivity; i?.component?.className == T::class.java.name }
        return i!!
    }

    @Test
    fun goodsDetailPickSpecAndAddToCart() {
        val m = "13830000006"
        login(m)
        val g = store.goods[8L]!!
        val a = goods(8)
        // Before a spec is picked, the price shows the range over all specs.
        assertEquals("￥129.00-139.00", a.text(R.id.text_price))
        assertEquals("剩余：${g.remainCount}件", a.text(R.id.text_remain))
        val fg = specFg(a, R.id.text_cart)
        click(fg) { it == "红" }
        click(fg) { it == "26" }
        // The store names specs by the picked values joined with an underscore.
        val spec = g.goodsSpecs.first { it.label == "红_26" }
        assertEquals("￥131.00", fg.text(R.id.text_price))
        assertEquals("库存${spec.remainCount}件", fg.text(R.id.text_remain))
        assertEquals("已选：“红 26”", a.text(R.id.text_spec))
        // Starting from 1: +1 +1 −1 gives 2.
        fg.tap(R.id.img_add); fg.tap(R.id.img_add); fg.tap(R.id.img_less)
        assertEquals("2", fg.text(R.id.text_count))
        fg.tap(R.id.text_confirm)
        until { toast() == "添加成功" }
        // Exactly one cart entry, for the picked spec, with count 2.
        assertEquals(listOf(spec.specID to 2), cart(m).map { it.specID to it.count })
    }

    /** Messages and posts queued on the main looper for [h]. */
    private fun queued(h: Handler): Int {
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        var m = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(Looper.getMainLooper().queue) as Message?
        var n = 0
        // Walks the main queue's linked list and counts the messages whose target is h, which
        // covers both posts and sent messages.
        while (m != null) { if (m.target === h) n++; m = next.get(m) as Message? }
        return n
    }

    @Test
    fun flashCountdown() {
        val g = store.goods[1L]!!
        val now = Instant.now()
        // The sale starts 10 days, 3 hours and 1 minute ahead, so the timer shows 10 days and hour
        // 03.
        g.onSaleTime = Store.iso(now.plusSeconds(86400L * 10 + 3 * 3600 + 60)); g.offSaleTime = Store.iso(now.plusSeconds(86400L * 20))
        val a = goods(1)
        assertEquals(listOf("10", "03"), listOf(a.text(R.id.text_timer_day), a.text(R.id.text_timer_hour)))
        // a refresh starts no second chain of ticks
        g.onSaleTime = Store.iso(now); g.offSaleTime = Store.iso(Instant.now().plusSeconds(3))
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { a.text(R.id.text_timer) == "距离秒杀结束时间仅剩：" }
        // The refresh left exactly one pending tick, not a second chain.
        assertEquals(1, queued(a.timeHandler))
        // the sale ends with the screen open: the ticks stop instead of doubling
        until { a.text(R.id.text_timer) == "秒杀活动已结束，感谢关注" }
        run(2000)
        // Two seconds after the end, no tick is pending.
        assertEquals(0, queued(a.timeHandler))
        // a closed screen leaves no tick behind
        val c = Robolectric.buildActivity(GoodsAct::class.java, Intent(app, GoodsAct::class.java).putExtra("goodsID", 2L)).setup()
        until { c.get().text(R.id.text_timer) == "距离秒杀结束时间仅剩：" }
        c.pause().stop().destroy()
        // Destroying the screen removes its pending ticks.
        assertEquals(0, queued(c.get().timeHandler))
    }

    @Test
    fun goodsButtonsWaitForLoad() {
        // Goods 999 does not exist, so the load fails with a toast.
        GoodsAct.launch(host(), 999)
        val a = next<GoodsAct>()
        until { toast() == "商品不存在或已下架" }
        listOf(R.id.ll_spec, R.id.text_cart, R.id.text_immediately).forEach { a.tap(it) }
        // With no goods loaded, the spec, cart and buy buttons open no fragment.
        assertTrue(a.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun cartSelectCountDelete() {
        val m = "13830000007"
        login(m)
        ShopApi.instance.cartAdd(9, 0, 1)
        // One piece at 79.00 plus two at 29.90 gives the 138.80 total.
        ShopApi.instance.cartAdd(19, 0, 2)
        val main = main()
        // Child 3 of the tab bar is the cart tab.
        main.findViewById<ViewGroup>(R.id.tab_layout).getChildAt(3).performClick()
        run()
        val fg = main.supportFragmentManager.fragments.first { it is CartFg }.view!!
        val list = fg.findViewById<View>(R.id.recycler_cart)
        val total = { fg.text(R.id.text_total_price) }
        val shoes = store.goods[9L]!!.label
        val wipes = store.goods[19L]!!.label
        until { total() == "合计：￥138.80" }
        row(list, shoes).tap(R.id.check_cart)
        until { total() == "合计：￥59.80" }
        assertFalse(fg.findViewById<CheckBox>(R.id.check_all).isChecked)
        // Unticking the first entry leaves only the second selected, both on screen and in the
        // store.
        assertEquals(listOf(false, true), cart(m).map { it.selected })
        fg.tap(R.id.check_all)
        until { total() == "合计：￥138.80" }
        assertTrue(cart(m).all { it.selected })
        row(list, wipes).tap(R.id.btn_add)
        // A third piece at 29.90 brings the total to 168.70.
        until { total() == "合计：￥168.70" }
        row(list, shoes).tap(R.id.btn_sub) // at 1: nothing is sent
        row(list, wipes).tap(R.id.btn_sub)
        until { total() == "合计：￥138.80" }
        // After the two decrements the counts are back to 1 and 2.
        assertEquals(listOf(1, 2), cart(m).map { it.count })
        row(list, shoes).performLongClick()
        run()
        click(dialog()!!.window!!.decorView) { it == "删除当前商品" }
        until { total() == "合计：￥59.80" }
        assertEquals(listOf(19L), cart(m).map { it.goodsID })
        assertFalse(texts(list).contains(shoes))
    }

    @Test
    fun cartAnswersAfterTheUserLeftCrashNothing() {
        val m = "13830000020"
        login(m)
        ShopApi.instance.cartAdd(9, 0, 1)
        val shoes = store.goods[9L]!!.label
        fun cartTab() = mainController().setup().apply { run(1000); get().findViewById<ViewGroup>(R.id.tab_layout).getChildAt(3).performClick() }
        leave(cartTab()) { it.findViewById<View>(R.id.recycler_cart) != null } // the list
        val c = cartTab()
        run()
        val list = c.get().findViewById<View>(R.id.recycler_cart)
        until { shoes in texts(list) }
        row(list, shoes).tap(R.id.btn_add)
        leave(c) // a count
        // The tapped add still reached the store as count 2, though the screen was handed to leave
        // right after.
        assertEquals(2, cart(m).single().count)
    }

    @Test
    fun orderFromCartWithAddressAndCouponPicks() {
        val m = "13830000008"
        login(m)
        AddressApi.instance.add("家", "张三", m, "100000", "110101", "长安街1号") // PRICE: free from 99, else 8
        AddressApi.instance.add("公司", "张三", m, "210000", "320102", "中山路2号") // COUNT: free from 3, else 10
        ShopApi.instance.couponGet(1)
        ShopApi.instance.couponGet(4)
        ShopApi.instance.cartAdd(9, 0, 1)
        ShopApi.instance.cartAdd(19, 0, 1)
        val keep = cart(m)[1].cartID
        // Only the first entry stays selected and is ordered; the unselected one is still in the
        // cart afterwards.
        ShopApi.instance.cartUnSelect(keep)
        OrderConfirmAct.launch(host())
        val a = next<OrderConfirmAct>()
        val total = { a.text(R.id.text_total_pay) }
        // The 10 coupon brings 79 to 69, below 99, so shipping is 8.
        until { total() == "实付金额：￥77.00" } // 79 − 10 + 8
        a.tap(R.id.ll_address)
        pick<AddressAct>(a) { it.contains("中山路2号") }
        // One piece is below the three-piece rule, so shipping becomes 10 and the total 79 − 10 +
        // 10 = 79.
        until { a.text(R.id.text_order_delivery) == "￥10.00" }
        assertEquals("实付金额：￥79.00", total())
        a.tap(R.id.text_coupon)
        pick<OrderCouponAct>(a) { it == "无门槛 20元券" }
        // The 20 coupon gives 79 − 20 + 10 = 69.
        assertEquals("实付金额：￥69.00", total())
        a.tap(R.id.text_confirm)
        val pay = startedOf<OrderPayAct>()
        val o = store.orders.first { it.userID == uid(m) }
        val coupon = store.userCoupons.first { it.userID == uid(m) && it.couponID == 4L }
        assertEquals(listOf(79f, 20f, 10f, 69f), listOf(o.totalFee, o.couponFee, o.shipFee, o.totalPay))
        // The order records a province derived from the address's area code, and the coupon it
        // used.
        assertEquals(listOf(o.orderID, "320000", coupon.userCouponID), listOf(pay.getStringExtra("orderID"), o.province, o.userCouponID))
        assertEquals(listOf(keep), cart(m).map { it.cartID })
    }

    @Test
    fun buyNowFromGoods() {
        val m = "13830000009"
        login(m)
        AddressApi.instance.add("家", "李四", m, "100000", "110101", "长安街1号")
        val spec = store.goods[8L]!!.goodsSpecs.first { it.label == "蓝_26" }
        val before = spec.remainCount
        val fg = specFg(goods(8), R.id.text_immediately)
        click(fg) { it == "蓝" }
        click(fg) { it == "26" }
        fg.tap(R.id.text_confirm)
        val a = next<OrderConfirmAct>()
        // 137 reaches the 99 threshold of the only address, so shipping is free.
        until { a.text(R.id.text_total_pay) == "实付金额：￥137.00" }
        assertEquals("￥0.00", a.text(R.id.text_order_delivery))
        a.tap(R.id.text_confirm)
        val o = store.order(startedOf<OrderPayAct>().getStringExtra("orderID"))!!
        assertEquals(listOf(spec.specID to 1), o.items.map { it.specID to it.count })
        // Placing the order takes one piece off that spec's stock.
        assertEquals(listOf(137f, 0f, 137f, before - 1f), listOf(o.totalFee, o.shipFee, o.totalPay, spec.remainCount.toFloat()))
    }

    @Test
    fun specPriceRangesAndStock() {
        val m = "13830000010"
        login(m)
        val g = store.goods[8L]!!
        val fg = specFg(goods(8), R.id.text_cart)
        assertEquals("￥129.00-139.00", fg.text(R.id.text_price))
        fg.tap(R.id.text_confirm)
        // Confirming before every dimension is picked names the missing ones in a toast.
        assertEquals("请选择  颜色 尺码", toast())
        // the last combination is sold out: it shows 0, the count can't grow, the server refuses it
        click(fg) { it == "蓝" }
        click(fg) { it == "28" }
        assertEquals(listOf("￥139.00", "库存0件"), listOf(fg.text(R.id.text_price), fg.text(R.id.text_remain)))
        fg.tap(R.id.img_add)
        // With zero stock the count stays at 1, yet the server still refuses the order below.
        assertEquals("1", fg.text(R.id.text_count))
        fg.tap(R.id.text_confirm)
        until { toast() == "库存不足" }
        click(fg) { it == "红" }
        click(fg) { it == "24" }
        val remain = g.goodsSpecs[0].remainCount
        // Tapping past the stock leaves the count capped at the remaining stock.
        repeat(remain + 2) { fg.tap(R.id.img_add) }
        assertEquals("$remain", fg.text(R.id.text_count))
        click(fg) { it == "蓝" }
        click(fg) { it == "28" }
        assertEquals("1", fg.text(R.id.text_count)) // down to the sold-out spec's stock, but not 0
        assertTrue(cart(m).isEmpty())
        // equal spec prices give one price; a VIP sees the VIP range
        assertEquals("￥69.00", specFg(goods(20), R.id.text_cart).text(R.id.text_price))
        store.userByMobile(m)!!.isVip = true
        // Reloads the profile so the app sees the VIP flag just set in the store.
        AccountApi.instance.myProfile()
        assertEquals("￥119.00-129.00", specFg(goods(8), R.id.text_cart).text(R.id.text_price))
    }

    @Test
    fun confirmWaitsForOrderAndAsksAddress() {
        login("13830000012")
        OrderConfirmAct.launch(host()) // nothing in the cart: the preview fails
        val failed = next<OrderConfirmAct>()
        until { toast() == "请选择要结算的商品" }
        // After a failed preview these buttons do nothing that crashes.
        listOf(R.id.text_confirm, R.id.ll_goods, R.id.text_coupon).forEach { failed.tap(it) }
        OrderConfirmAct.launchImmediately(host(), 9, 0, 1) // goods to ship, and no address yet
        val a = next<OrderConfirmAct>()
        until { a.text(R.id.text_order_fee) == "￥79.00" }
        a.tap(R.id.text_confirm)
        // With no address, confirming shows a dialog and places no order.
        assertEquals("请先选择收货地址", (dialog() as MaterialDialog).contentView!!.text.toString())
    }

    @Test
    fun confirmPriceRules() {
        login("13830000011")
        OrderConfirmAct.launchImmediately(host(), 9, 0, 1)
        val a = next<OrderConfirmAct>()
        until { a.text(R.id.text_order_fee) == "￥79.00" }
        // fillData is private, so it is called by reflection with hand-built orders, bypassing the
        // server.
        val fill = OrderConfirmAct::class.java.getDeclaredMethod("fillData", Order::class.java).apply { isAccessible = true }
        fun price(ship: Delivery, coupon: Float, vararg items: Pair<Float, Int>): List<String> {
            fill.invoke(a, Order(items = ArrayList(items.map { OrderItem(payPrice = it.first, count = it.second) }), ship = ship,
                    userCoupons = if (coupon > 0) arrayListOf(Coupon(userCouponID = 1, money = coupon)) else arrayListOf()))
            // Returns the goods fee, shipping, amount paid and the free-shipping note, in that
            // order.
            return listOf(R.id.text_order_fee, R.id.text_order_delivery, R.id.text_total_pay, R.id.text_free_delivery).map { a.text(it) }
        }
        // PRICE: shipping is 8 unless the amount reaches 99. COUNT: 10 unless the pieces reach 3.
        val byPrice = Delivery(1, "PRICE", 0, 8f, 99f)
        val byCount = Delivery(2, "COUNT", 3, 10f)
        // cents: the old (payPrice*100).toInt() made 4.99×3 + 0.53 come to 15.46
        assertEquals(listOf("￥15.50", "￥0.00", "实付金额：￥15.50", ""), price(Delivery(), 0f, 4.99f to 3, 0.53f to 1))
        // PRICE compares the amount after the coupon: at the threshold, then below it
        assertEquals(listOf("￥109.00", "￥0.00", "实付金额：￥99.00", "您已达到包邮金额"), price(byPrice, 10f, 109f to 1))
        // 108.99 − 10 = 98.99 is under 99, so 8 is added, giving 106.99.
        assertEquals(listOf("￥108.99", "￥8.00", "实付金额：￥106.99", "当前收货地址购物实付满 99.00元 即可享受包邮"), price(byPrice, 10f, 108.99f to 1))
        // COUNT counts pieces over all items
        assertEquals(listOf("￥10.51", "￥0.00", "实付金额：￥10.51", "您已达到包邮数量"), price(byCount, 0f, 4.99f to 2, 0.53f to 1))
        // Two pieces fall short, so 9.98 + 10 = 19.98.
        assertEquals(listOf("￥9.98", "￥10.00", "实付金额：￥19.98", "当前收货地址购物满 3件 即可享受包邮"), price(byCount, 0f, 4.99f to 2))
    }
}
