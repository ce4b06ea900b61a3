/*
 * Shows a checkout screen for either the cart (goodsID 0) or a single goods, spec and count,
 * loading the order through OrderInfoTask and rendering it in fillData. The shared state is order,
 * coupon and hasCrossBorder: the address and coupon pickers return through onActivityResult, which
 * updates that state and reprices through DeliveryTask or freshPrice. attemptOrder checks the form
 * and starts OrderTask, which opens OrderPayAct and closes this screen on success. fillCoupon must
 * set coupon before freshPrice reads it, and nothing that touches order may run before fillData.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Address
import com.zalrito.joujou.models.Coupon
import com.zalrito.joujou.models.Delivery
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper

import java.lang.ref.WeakReference

class OrderConfirmAct : BaseAct() {
    /**
     * onActivityResult tells the two picker results apart by these request codes, so they must
     * stay different.
     */
    private val REQUEST_PICK_ADDRESS = 16
    private val REQUEST_PICK_COUPON = 17
    /**
     * Captured at construction; dialogs, toasts, Glide and each task's ApiTask constructor all
     * take it.
     */
    private val context: Context = this

    /**
     * Read from intent extras in onNewIntent and passed unchanged to both tasks; goodsID 0 selects
     * the cart endpoints.
     */
    private var goodsID: Long = 0
    private var specID: Long = 0
    private var count: Int = 0

    /**
     * Set only in fillData, once OrderInfoTask has loaded data; the click listeners and freshPrice
     * read it, and the listeners do nothing until then.
     */
    private lateinit var order: Order
    /**
     * Set only by fillCoupon; when the order has no user coupons this holds a freshly built
     * Coupon() rather than staying unset.
     */
    private lateinit var coupon: Coupon

    /**
     * Recomputed on every fillData; it decides whether attemptOrder demands a real name and ID
     * card number.
     */
    private var hasCrossBorder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_order_confirm)
        showBackBtn()

        // Routing the launch intent through onNewIntent means a first launch and a relaunch parse
        // extras and start the load the same way.
        onNewIntent(intent)

        // Unlike the other listeners this does not wait for order; a result that arrives before
        // loading finishes is dropped in onActivityResult.
        findViewById<LinearLayout>(R.id.ll_address).setOnClickListener {
            AddressAct.launchForResult(this, REQUEST_PICK_ADDRESS)
        }
        findViewById<LinearLayout>(R.id.ll_goods).setOnClickListener {
            if (::order.isInitialized) OrderItemAct.launch(context, order.items)
        }
        findViewById<TextView>(R.id.text_coupon).setOnClickListener {
            if (::order.isInitialized) OrderCouponAct.launchForResult(this, order.userCoupons, REQUEST_PICK_COUPON)
        }
        findViewById<TextView>(R.id.text_confirm).setOnClickListener {
            if (::order.isInitialized) attemptOrder()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillData(o: Order) {
        order = o

        // The first user coupon is preselected, and this must run before freshPrice because
        // freshPrice reads the lateinit coupon.
        fillCoupon(if (order.userCoupons.isEmpty()) Coupon() else order.userCoupons[0])

        freshPrice()

        // Reset before the scan because fillData runs again on every reload triggered by
        // onNewIntent.
        hasCrossBorder = false
        order.items.forEach {
            if (it.isCrossBorder) {
                hasCrossBorder = true
            }
        }
        // Hidden first so a reload with no cross-border items hides a section that an earlier load
        // showed.
        findViewById<LinearLayout>(R.id.ll_cross).visibility = View.GONE
        if (hasCrossBorder) {
            findViewById<LinearLayout>(R.id.ll_cross).visibility = View.VISIBLE
            MaterialDialog.Builder(context)
                    .title("提示")
                    .content("您的结算商品中包含跨境商品，需要输入身份证号和姓名才可以购买。")
                    .negativeText("好的")
                    .show()
        }

        // Only the first item decides the layout, so items must hold at least one entry or this
        // index throws.
        val item = order.items[0]

        // Activity bookings hide the address, goods and delivery blocks and show the activity
        // details and contact fields instead.
        if (item.goodsType == Constant.KEY.TYPE_ACTIVITY) {
            findViewById<LinearLayout>(R.id.ll_address_content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.ll_goods_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_activity).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_contact).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_order_delivery).visibility = View.GONE

            findViewById<TextView>(R.id.text_activity_label).text = item.label
            findViewById<TextView>(R.id.text_activity_address).text = item.useAddress
            // Start is shown as a full date-time and end only as hours and minutes, joined by " -
            // ".
            findViewById<TextView>(R.id.text_activity_time).text = TimeHelper.parseToISODateTimeStr(item.onUseTime) + " - " + TimeHelper.parseToHHMM(item.offUseTime)
            findViewById<TextView>(R.id.text_activity_count).text = item.count.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_address_content).visibility = View.VISIBLE
            fillAddress(order.defaultAddress)
            findViewById<RelativeLayout>(R.id.ll_goods_content).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_activity).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_contact).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_order_delivery).visibility = View.VISIBLE
            // Counts are summed over all items, e.g. counts 2 and 3 give "订单商品（5件）".
            findViewById<TextView>(R.id.text_goods).text = "订单商品（" + order.items.map { it.count }.sum() + "件）"

            Glide.with(context).load(item.zoomImg).crossFade().into(findViewById<ImageView>(R.id.img_goods))
            findViewById<TextView>(R.id.text_label).text = item.label
            findViewById<TextView>(R.id.text_sub_label).text = item.specLabel
            // Shows only the first item, e.g. payPrice 12.5 and count 2 give "￥12.50 × 2".
            findViewById<TextView>(R.id.text_price).text = String.format("￥%.2f × %d", item.payPrice, item.count)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillAddress(a: Address) {
        // Written back into order so attemptOrder and DeliveryTask read the address chosen last.
        order.defaultAddress = a
        // An addressID above 0 is shown as a real address; anything else shows the prompt to pick
        // one.
        if (order.defaultAddress.addressID > 0) {
            findViewById<TextView>(R.id.text_address).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_contact).text = "收货人：" + order.defaultAddress.contact
            findViewById<TextView>(R.id.text_mobile).text = order.defaultAddress.mobileNumber
            findViewById<TextView>(R.id.text_address).text = "收货地址：" + order.defaultAddress.provinceName + order.defaultAddress.cityName + order.defaultAddress.countyName + order.defaultAddress.address
        } else {
            findViewById<TextView>(R.id.text_address).visibility = View.GONE

            findViewById<TextView>(R.id.text_contact).text = "点击选择收货地址"
            findViewById<TextView>(R.id.text_mobile).text = ""
        }
    }

    @SuppressLint("SetTextI18n")
    private fun freshPrice() {
        // Summed in cents to limit float rounding
        val orderFee = order.items.map { Math.round(it.payPrice * 100) * it.count }.sum().toFloat() / 100
        // A coupon with userCouponID below 1 counts as no discount.
        val couponFee = if (coupon.userCouponID < 1) 0F else coupon.money
        var shipFee = 0F

        var freeDeliveryIntro = ""
        // Checks order.orderType, while fillData and attemptOrder branch on items[0].goodsType;
        // activity orders pay no shipping.
        if (order.orderType != Constant.KEY.TYPE_ACTIVITY) {
            // shipID 0, which DeliveryTask sets after a failed lookup, means no shipping fee at
            // all.
            if (order.ship.shipID > 0) {
                when (order.ship.freeShipType) {
                    "COUNT" -> {
                        // Example: freeShipCount 3 with 2 pieces in total charges shipPrice and
                        // shows the threshold.
                        if (order.items.map { it.count }.sum() < order.ship.freeShipCount) {
                            shipFee = order.ship.shipPrice
                            freeDeliveryIntro = String.format("当前收货地址购物满 %d件 即可享受包邮", order.ship.freeShipCount)
                        } else {
                            freeDeliveryIntro = "您已达到包邮数量"
                        }
                    }
                    "PRICE" -> {
                        // Compares the amount after the coupon, e.g. orderFee 100, coupon 20 and
                        // freeShipPrice 99 gives 80 < 99, so shipping is charged.
                        if (orderFee - couponFee < order.ship.freeShipPrice) {
                            shipFee = order.ship.shipPrice
                            freeDeliveryIntro = String.format("当前收货地址购物实付满 %.2f元 即可享受包邮", order.ship.freeShipPrice)
                        } else {
                            freeDeliveryIntro = "您已达到包邮金额"
                        }
                    }
                    else -> shipFee = order.ship.shipPrice
                }
            }
        }

        findViewById<TextView>(R.id.text_free_delivery).visibility = if (freeDeliveryIntro.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.text_free_delivery).text = freeDeliveryIntro

        findViewById<TextView>(R.id.text_order_fee).text = String.format("￥%.2f", orderFee)
        findViewById<TextView>(R.id.text_order_coupon).text = String.format("￥%.2f", couponFee)
        findViewById<TextView>(R.id.text_order_delivery).text = String.format("￥%.2f", shipFee)
        // Example: 59.97 - 10.00 + 8.00 shows 57.97; the total is not clamped, so a coupon larger
        // than the order gives a negative figure.
        findViewById<TextView>(R.id.text_total_pay).text = String.format("实付金额：￥%.2f", orderFee - couponFee + shipFee)
    }

    @SuppressLint("SetTextI18n")
    private fun fillCoupon(c: Coupon) {
        coupon = c
        // The count shows how many coupons the order offers, not which one is chosen.
        findViewById<TextView>(R.id.text_coupon).text = if (coupon.userCouponID < 1) "暂无可用优惠券" else "优惠券（" + order.userCoupons.size + "张） 已选：“" + coupon.label + "”"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are dropped unless the picker returned OK with data and the order has loaded,
        // since both branches write into order.
        if (resultCode == Activity.RESULT_OK && data != null && ::order.isInitialized) {
            if (requestCode == REQUEST_PICK_ADDRESS) {
                // The !! calls throw if the picker returns no extras or no address parcel.
                fillAddress(data.extras!!.getParcelable(AddressAct.KEY_ADDRESS_DATA)!!)

                // A new address can change the shipping rule, so its province is looked up and the
                // price refreshes when DeliveryTask finishes.
                DeliveryTask(this, order.defaultAddress.province).execute()
            } else if (requestCode == REQUEST_PICK_COUPON) {
                fillCoupon(data.extras!!.getParcelable(OrderCouponAct.KEY_COUPON_DATA)!!)
                // Repricing is needed because the coupon changes both the total and the PRICE
                // free-shipping check.
                freshPrice()
            }
        }
    }

    private fun attemptOrder() {
        val addressID = order.defaultAddress.addressID
        // An address is required unless the order is an activity booking, which shows no address
        // and can go ahead with addressID 0.
        if (order.items[0].goodsType != Constant.KEY.TYPE_ACTIVITY && addressID == 0L) {
            MaterialDialog.Builder(context)
                    .title("提示")
                    .content("请先选择收货地址")
                    .positiveText("好的")
                    .show()
        } else {
            // All fields are read whatever the order type; hidden fields normally give empty
            // strings that are sent as they are.
            val userRemark = findViewById<AppCompatEditText>(R.id.edit_remark).text.toString().trim()
            val contact = findViewById<AppCompatEditText>(R.id.edit_contact).text.toString().trim()
            val mobile = findViewById<AppCompatEditText>(R.id.edit_mobile).text.toString().trim()
            val realName = findViewById<AppCompatEditText>(R.id.edit_real_name).text.toString().trim()
            val idCard = findViewById<AppCompatEditText>(R.id.edit_id_card).text.toString().trim()

            // Contact and mobile are required only for activity bookings, the only layout that
            // shows them.
            if (order.items[0].goodsType == Constant.KEY.TYPE_ACTIVITY) {
                if (contact.isEmpty()) {
                    Toast.makeText(context, "请输入联系人", Toast.LENGTH_SHORT).show()
                    findViewById<AppCompatEditText>(R.id.edit_contact).requestFocus()
                    return
                } else if (mobile.isEmpty()) {
                    Toast.makeText(context, "请输入联系电话", Toast.LENGTH_SHORT).show()
                    findViewById<AppCompatEditText>(R.id.edit_mobile).requestFocus()
                    return
                }
            }

            // The first empty field stops the order, and focus moves to it so the user can fill it
            // in.
            if (hasCrossBorder) {
                if (realName.isEmpty()) {
                    Toast.makeText(context, "请输入真实姓名", Toast.LENGTH_SHORT).show()
                    findViewById<AppCompatEditText>(R.id.edit_real_name).requestFocus()
                    return
                } else if (idCard.isEmpty()) {
                    Toast.makeText(context, "请输入身份证号", Toast.LENGTH_SHORT).show()
                    findViewById<AppCompatEditText>(R.id.edit_id_card).requestFocus()
                    return
                }
            }

            // coupon.userCouponID is sent even when below 1, meaning no coupon was chosen.
            OrderTask(this, goodsID, specID, count, addressID, coupon.userCouponID, userRemark, contact, mobile, realName, idCard).execute()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run {
            // Missing extras default to 0, so launch() without extras loads the cart.
            goodsID = getLongExtra("goodsID", 0)
            specID = getLongExtra("specID", 0)
            count = getIntExtra("count", 0)
            // Every new intent starts a fresh load, and fillData then redraws the whole screen.
            OrderInfoTask(this@OrderConfirmAct, goodsID, specID, count).execute()
        }
    }

    /**
     * Back only asks; the screen closes only through the negative button.
     */
    override fun onBackPressed() {
        MaterialDialog.Builder(context)
                .title("提示")
                .content("优惠不等人哦，再看看？")
                .positiveText("再看看")
                .negativeText("返回")
                .negativeColorRes(R.color.text_secondary)
                .onNegative { _, _ -> finish() }
                .show()
    }

    /**
     * Holds the activity weakly so a pending request does not keep it alive; goodsID 0 picks the
     * cart endpoint, otherwise the single-goods one.
     */
    private class OrderInfoTask(controller: OrderConfirmAct, val goodsID: Long, val specID: Long, val count: Int) : ApiTask<Order>(controller.context, "正在加载数据……") {
        private val weakController = WeakReference(controller)
        override fun doInBackground(): Order? {
            return if (weakController.get() == null) {
                null
            } else if (goodsID == 0L) {
                OrderApi.getInstance().orderCartInfo()
            } else {
                OrderApi.getInstance().orderImmediatelyInfo(goodsID, specID, count)
            }
        }

        override fun onPostExecute(data: Order?) {
            super.onPostExecute(data)

            // fillData runs only on success with the activity still alive; a successful call that
            // yields null makes data!! throw.
            if (!isError && weakController.get() != null) {
                val act: OrderConfirmAct = weakController.get()!!
                act.fillData(data!!)
            }
        }
    }

    /**
     * Fetches the shipping rule for a province after a new address is picked.
     */
    private class DeliveryTask(controller: OrderConfirmAct, val province: String) : ApiTask<Delivery>(controller.context, "") {
        private val weakController = WeakReference(controller)

        override fun doInBackground(): Delivery? {
            return if (weakController.get() == null) return null else OrderApi.getInstance().delivery(province)
        }

        override fun onPostExecute(data: Delivery?) {
            super.onPostExecute(data)
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                // On failure the address and shipping are reset to 0, so the UI shows the pick
                // prompt, shipping costs nothing and attemptOrder blocks non-activity orders.
                if (isError) {
                    controller.order.defaultAddress.addressID = 0
                    controller.order.ship.shipID = 0
                    controller.fillAddress(controller.order.defaultAddress)
                    controller.freshPrice()
                } else {
                    // The fetched rule replaces order.ship, and freshPrice recomputes shipping
                    // from it.
                    controller.order.ship = data!!
                    controller.freshPrice()
                }
            }
        }
    }

    /**
     * Carries a snapshot of the form taken in attemptOrder, so later edits do not change a request
     * already in flight.
     */
    private class OrderTask(
            controller: OrderConfirmAct,
            val goodsID: Long,
            val specID: Long,
            val count: Int,
            val addressID: Long,
            val userCouponID: Long,
            val userRemark: String,
            val contact: String,
            val mobile: String,
            val realName: String,
            val idCard: String
    ) : ApiTask<String>(controller.context, "") {
        private val weakController = WeakReference(controller)
        /**
         * The confirm button is disabled while the request runs, so repeated taps cannot start a
         * second order.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                controller.findViewById<TextView>(R.id.text_confirm).isEnabled = false
            }
        }

        override fun doInBackground(): String? {
            return if (weakController.get() == null) {
                null
            } else if (goodsID == 0L) {
                // The cart endpoint takes no contact or mobile, so those values are used only for
                // single-goods orders.
                OrderApi.getInstance().orderCart(addressID, userCouponID, userRemark, realName, idCard)
            } else {
                OrderApi.getInstance().orderImmediately(goodsID, specID, count, addressID, userCouponID, userRemark, contact, mobile, realName, idCard)
            }
        }

        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                // Re-enabled whatever the outcome, so a failed request can be retried.
                controller.findViewById<TextView>(R.id.text_confirm).isEnabled = true
                if (!isError) {
                    // The returned string goes to OrderPayAct, and this screen then closes.
                    OrderPayAct.launch(controller.context, data!!)
                    controller.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Starts with no extras, which onNewIntent treats as a cart checkout.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, OrderConfirmAct::class.java))
        }

        /**
         * Passes the goods, spec and count that onNewIntent reads back under the same keys.
         */
        fun launchImmediately(context: Context, goodsID: Long, specID: Long, count: Int) {
            val intent = Intent(context, OrderConfirmAct::class.java)
            intent.putExtra("goodsID", goodsID)
            intent.putExtra("specID", specID)
            intent.putExtra("count", count)
            context.startActivity(intent)
        }
    }
}
