/*
 * Shows one goods item and lets the user buy, add to cart or book it. The goods ID comes from the
 * launching intent. LoadGoodsTask fetches the Goods in the background, stores it in the lateinit
 * goods and calls freshView, which fills the prices, labels, flash countdown, specs, activity
 * info, banner and detail images. A spec picked elsewhere arrives as a SpecPickEvent on the main
 * thread; freshSpecs then shows that spec's price and stock in place of the ranges. While the
 * goods are a flash sale, TimeHandler re-runs freshTimer about once a second, and every draw
 * method reads goods, so none of them may run before a load succeeds.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.GoodsImage
import com.zalrito.joujou.models.GoodsSpec
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.SpecPickEvent
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import com.zalrito.joujou.utils.Utils

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_goods.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

class GoodsAct : BaseAct() {

    private val context: Context = this
    /**
     * Stays 0 until onNewIntent reads the extra; every load, including pull-to-refresh, uses the
     * current value.
     */
    private var goodsID = 0L
    private lateinit var goods: Goods
    /**
     * Read once when the activity is built; DetailAdapter scales every detail image to this width.
     */
    private val screenWidth = Utils.screenWidth()
    private val adapterDetail = DetailAdapter()
    /**
     * Null means no spec has been picked, and freshSpecs then lists all spec labels instead of one
     * spec's price and stock.
     */
    private var spec: GoodsSpec? = null
    /**
     * Holds only a weak reference to the activity, so pending ticks do not keep it alive;
     * onDestroy clears its queue.
     */
    internal val timeHandler = TimeHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_goods)
        showBackBtn()

        // Registered before any load so a spec pick is never missed; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this)

        // Reuses the intent handling to set goodsID before the first load below reads it.
        onNewIntent(intent)

        // Makes the banner square: its height equals the screen width.
        banner.layoutParams.height = Utils.screenWidth()
        swipe_refresh.setOnRefreshListener {
            LoadGoodsTask(this, goodsID).execute()
        }

        // Assigning the flag rather than or-ing it leaves strike-through as the only paint flag on
        // the market price.
        text_market_price.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapterDetail
        ll_spec.setOnClickListener {
            // All three buttons share the same guard (goods loaded and stock left) and differ only
            // in which GoodsSpecFg entry they open.
            if (::goods.isInitialized && GoodsSpecFg.hasRemain(context, goods)) {
                GoodsSpecFg.showPick(supportFragmentManager, goods)
            }
        }
        text_cart.setOnClickListener {
            if (::goods.isInitialized && GoodsSpecFg.hasRemain(context, goods)) {
                GoodsSpecFg.show(supportFragmentManager, goods)
            }
        }
        text_immediately.setOnClickListener {
            if (::goods.isInitialized && GoodsSpecFg.hasRemain(context, goods)) {
                GoodsSpecFg.showImmediately(supportFragmentManager, goods)
            }
        }

        LoadGoodsTask(this, goodsID).execute()
    }

    //若选择或改变规格 记录所选规格并刷新显示
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSpecPickEvent(event: SpecPickEvent) {
        // Keeping the spec in a field means a later refresh, through freshView then freshSpecs,
        // still shows the picked spec.
        spec = event.spec
        freshSpecs()
    }

    @SuppressLint("SetTextI18n")
    private fun freshView() {
        //商品标签
        text_label.text = goods.label

        //限时开放开始，展示倒计时
        freshTimer()

        //判断是否免费
        if (goods.shopPrice == 0f) {
            // Only an exact zero shop price counts as free; the price row is hidden and the ranges
            // are not set.
            text_free.visibility = View.VISIBLE
            ll_price.visibility = View.GONE
        } else {
            text_free.visibility = View.GONE
            ll_price.visibility = View.VISIBLE

            // These ranges are written before freshSpecs runs below, so a picked spec's own prices
            // overwrite them.
            text_price.text = GoodsSpecFg.minAndMaxPriceStr(goods)
            text_market_price.text = GoodsSpecFg.minAndMaxMarketPriceStr(goods)
            text_special_price.text = GoodsSpecFg.minAndMaxSpecialPriceStr(goods)
        }

        //保税商品
        text_cross_goods.visibility = (if (goods.isCrossBorder) View.VISIBLE else View.GONE)

        //显示剩余
        text_remain.text = "剩余：${GoodsSpecFg.totalRemain(goods)}件"

        //商品规格
        freshSpecs()

        //活动类商品
        if (goods.goodsType == Constant.KEY.TYPE_ACTIVITY) {
            // Activity-type goods cannot go in the cart, so the cart area is hidden and the main
            // button is relabelled for booking.
            ll_activity.visibility = View.VISIBLE
            text_time.text = "活动时间：${TimeHelper.parseToPeriod(goods.onUseTime, goods.offUseTime)}"
            text_throng.text = "适用人群：${goods.throng}"
            text_address.text = "活动地址：${goods.useAddress}"
            text_sign_up.text = "报名截至时间：${TimeHelper.parseToISODateTimeStr(goods.offSaleTime)}"

            rl_cart.visibility = View.GONE
            text_immediately.text = "立即预约"
        } else {
            ll_activity.visibility = View.GONE

            rl_cart.visibility = View.VISIBLE
            text_immediately.text = "立即购买"
        }

        // An empty banner list leaves the banner's earlier data in place, because initViewPager
        // only sets non-empty lists.
        initViewPager(goods.bannerImages)
        adapterDetail.setNewData(goods.infoImages)
    }

    private fun freshTimer() {
        //如果有限时抢购
        if (goods.isFlash) {
            ll_timer.visibility = View.VISIBLE

            // Both buttons start disabled and are enabled only inside the sale window below, so
            // they stay disabled before the start and after the end.
            text_cart.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            text_cart.isClickable = false
            text_immediately.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            text_immediately.isClickable = false

            val onSaleTime = TimeHelper.parseToISODateTime(goods.onSaleTime)
            val offSaleTime = TimeHelper.parseToISODateTime(goods.offSaleTime)
            // The zero defaults are what show as 00 on every field once the sale has ended.
            var day = 0
            var hour = 0
            var minute = 0
            var second = 0
            //如果还没到开始时间
            if (onSaleTime.isAfterNow) {
                text_timer.text = "距离秒杀开始时间剩余："
                // The dayTime period type splits the gap into days, hours, minutes and seconds
                // only, with no months or weeks: 1 day 2 h 3 min 4 s left shows as 01 02 03 04.
                val period = Period(DateTime.now(), onSaleTime, PeriodType.dayTime())
                day = period.days
                hour = period.hours
                minute = period.minutes
                second = period.seconds
            } else {
                if (onSaleTime.isBeforeNow && offSaleTime.isAfterNow) {
                    text_cart.setTextColor(ContextCompat.getColor(context, R.color.text_button))
                    text_cart.isClickable = true
                    text_immediately.setTextColor(ContextCompat.getColor(context, R.color.text_button))
                    text_immediately.isClickable = true

                    text_timer.text = "距离秒杀结束时间仅剩："
                    val period = Period(DateTime.now(), offSaleTime, PeriodType.dayTime())
                    day = period.days
                    hour = period.hours
                    minute = period.minutes
                    second = period.seconds
                } else {
                    text_timer.text = "秒杀活动已结束，感谢关注"
                }
            }

            // %02d pads to at least two digits (5 shows as "05"); 100 or more days shows three
            // digits.
            text_timer_day.text = String.format("%02d", day)
            text_timer_hour.text = String.format("%02d", hour)
            text_timer_minute.text = String.format("%02d", minute)
            text_timer_second.text = String.format("%02d", second)

            // Each call replaces any pending refresh with one a second later, so the countdown
            // ticks once a second while the goods are flash.
            timeHandler.removeCallbacksAndMessages(null)
            // The runnable sends a message instead of calling freshTimer directly, so each tick
            // goes through TimeHandler.handleMessage, which ignores the message code and checks
            // whether the sale has ended.
            timeHandler.postDelayed({ timeHandler.sendEmptyMessage(96) }, 1000)
        } else {
            // Non-flash goods have no timer, and both buttons are always enabled.
            ll_timer.visibility = View.GONE

            text_cart.setTextColor(ContextCompat.getColor(context, R.color.text_button))
            text_cart.isClickable = true
            text_immediately.setTextColor(ContextCompat.getColor(context, R.color.text_button))
            text_immediately.isClickable = true
        }
    }

    @SuppressLint("SetTextI18n")
    private fun freshSpecs() {
        // Goods without specs hide the spec row and keep the ranges set by freshView.
        ll_spec.visibility = (if (goods.hasSpec) View.VISIBLE else View.GONE)
        if (goods.hasSpec) {
            //规格
            var pickedStr = "请选择 "
            // Once a spec is picked, its own prices replace the ranges: VIP users see vipPrice as
            // the main price and others see shopPrice, with two decimals (12.5 shows as ￥12.50).
            if (spec != null) {
                // Underscores in the label become spaces, so "red_XL" shows as 已选：“red XL”.
                pickedStr = "已选：“${spec?.label?.replace("_", " ")}”"

                //价格
                text_price.text = String.format("￥%.2f", if (UserProfile.isVip()) spec!!.vipPrice else spec!!.shopPrice)
                text_market_price.text = String.format("￥%.2f", spec!!.marketPrice)
                // The special-price field always shows the spec's VIP price, whoever is logged in.
                text_special_price.text = String.format("￥%.2f", spec!!.vipPrice)

                //剩余
                text_remain.text = "剩余：${spec!!.remainCount}件"
            } else {
                // Each label is appended with a leading space after the prompt, which already ends
                // in a space, so specs S and M give "请选择  S M".
                goods.specs.forEach {
                    pickedStr += " ${it.label}"
                }
            }

            text_spec.text = pickedStr
        }
    }

    override fun onResume() {
        super.onResume()
        banner.startAutoPlay()
    }

    override fun onDestroy() {
        // Unregistering and clearing the handler stops events and countdown ticks from reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
        timeHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    //初始化页顶滚动条
    private fun initViewPager(images: List<GoodsImage>) {
        if (images.isNotEmpty()) {
            banner.setData(images, null)
            // Each banner page loads its image's icon into the page view with Glide.
            banner.setmAdapter { _, model, view, _ ->
                Glide.with(context).load((model as GoodsImage).icon).into((view as ImageView))
            }
        }
    }

    /**
     * Only goodsID is updated here. A missing extra reads as 0 and finishes the activity, and a
     * null intent keeps the old ID. Nothing reloads until the next refresh.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            goodsID = intent.getLongExtra("goodsID", 0)
            if (goodsID == 0L) {
                finish()
            }
        }
    }

    /**
     * An inner class, because it reads the activity's context and screenWidth.
     */
    private inner class DetailAdapter : BaseQuickAdapter<GoodsImage, BaseViewHolder>(R.layout.row_goods_description, null) {
        override fun convert(helper: BaseViewHolder, image: GoodsImage) {
            val img = helper.getView<ImageView>(R.id.img_detail)
            // The width check avoids dividing by zero. Height keeps the image's aspect ratio at
            // full screen width: an 800×1200 image on a 1080-wide screen gets height 1620.
            if (image.width > 0) {
                img.layoutParams.width = screenWidth
                img.layoutParams.height = (image.height.toFloat() / image.width * screenWidth).toInt()
            }
            Glide.with(context).load(image.icon).crossFade().into(img)
        }
    }

    /**
     * A nested class without an outer reference; it reaches the activity only through the weak
     * reference, so a slow request does not keep a finished activity alive.
     */
    private class LoadGoodsTask(controller: GoodsAct, val goodsID: Long) : ApiTask<Goods>(controller.context, "") {
        private val weakController = WeakReference<GoodsAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            val controller = weakController.get() ?: return
            // Returns quietly if the view lookup yields null.
            val swipeRefreshLayout = controller.swipe_refresh ?: return
            if (!swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = true
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): Goods? {
            // If the activity is already gone, the network call is skipped and null is returned.
            if (weakController.get() == null) {
                return null
            }
            return ShopApi.getInstance().goodsDetail(goodsID)
        }

        override fun onPostExecute(t: Goods?) {
            super.onPostExecute(t)
            val controller = weakController.get() ?: return
            val swipeRefreshLayout = controller.swipe_refresh ?: return
            // The spinner stops whether or not the load failed; goods and the views change only
            // when ApiTask reports no error.
            swipeRefreshLayout.isRefreshing = false
            if (!isError) {
                controller.goods = t!!
                controller.freshView()
            }
        }
    }

    internal class TimeHandler(controller: GoodsAct) : Handler() {
        private val weakController = WeakReference<GoodsAct>(controller)

        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val controller = weakController.get() ?: return
            controller.freshTimer()
            // Once the sale has ended the countdown stays at 00, so the ticking stops.
            if (TimeHelper.parseToISODateTime(controller.goods.offSaleTime).isBeforeNow) {
                // The freshTimer call above has just posted the next tick, so clearing the queue
                // here, after it, is what ends the loop.
                controller.timeHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    companion object {
        /**
         * Puts the ID under the "goodsID" extra, the key onNewIntent reads.
         */
        fun launch(context: Context, goodsID: Long) {
            context.startActivity(Intent(context, GoodsAct::class.java).putExtra("goodsID", goodsID))
        }
    }
}
