/*
 * Builds the home tab from one network request that fills a focus banner, a topic banner, a
 * rolling notice line, a horizontal flash-sale strip, five fixed topic images and a vertical list
 * of topic rows, each row with its own goods strip. LoadHomeDataTask runs when the view is created
 * and on every pull-to-refresh, and its onPostExecute hands each part of HomeData to the matching
 * init method or to the foot adapter. Taps open goods, goods-list, topic, activity or web pages,
 * or post a JumpTab event so the host switches tabs. Each goods strip ends with a blank Goods
 * whose zero id marks a "more" cell. Banner autoplay starts in onResume and stops in onStop.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.MainActivity
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Article
import com.zalrito.joujou.models.Banner
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.HomeData
import com.zalrito.joujou.models.Special
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.JumpTab
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.WebPage
import com.stx.xhb.xbanner.XBanner
import com.pelveto.DataSetAdapter
import com.pelveto.VerticalRollingTextView
import kotlinx.android.synthetic.main.frag_home.*

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus

class HomeFg : Fragment() {
    /**
     * Created once with the fragment and reused across refreshes; initFlashGoods replaces its
     * whole list on each load.
     */
    private val adapterFlash = FlashAdapter()
    /**
     * Receives HomeData.footSpecials directly; each of its rows builds its own nested goods strip
     * in convert.
     */
    private val adapterSpecialFoot = SpecialFootAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_home, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 获取列表数据
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Starts a new request for each pull; onPreExecute leaves the spinner alone here
                // because the swipe gesture has already set it refreshing.
                LoadHomeDataTask(this@HomeFg).execute()
            }
        })
        // 今日闪购
        recycler_flash.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler_flash.adapter = adapterFlash
        // Position maps straight to the list built in initFlashGoods, whose last item is the
        // appended blank Goods; a goodsID of 0 is taken as that "more" cell and opens the full
        // flash list instead of a goods page.
        adapterFlash.setOnItemClickListener { _, _, position ->
            // 如果点击更多
            if (adapterFlash.getItem(position).goodsID == 0L) {
                GoodsListAct.launchByFlash(context)
            } else {
                GoodsAct.launch(context, adapterFlash.getItem(position).goodsID)
            }
        }
        // Goes to the same place as the trailing "more" cell in the strip.
        img_more_flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                GoodsListAct.launchByFlash(context)
            }
        })
        // 底部列表
        recycler_special_foot.layoutManager = LinearLayoutManager(context)
        recycler_special_foot.adapter = adapterSpecialFoot
        // Opens the tapped topic with its own id, type and label, unlike focus-banner taps, which
        // pass a fixed type and title.
        adapterSpecialFoot.setOnItemClickListener { _, _, position ->
            val special = adapterSpecialFoot.getItem(position)
            SpecialAct.launch(context, special.specialID, special.specialType, special.label)
        }
        // 分类
        ll_category.setOnClickListener { view -> EventBus.getDefault().post(JumpTab(MainActivity.TAB_CATEGORY)) }
        // 活动
        ll_activity.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ActivityAct.launch(context)
            }
        })
        // 会员
        ll_member.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // 跳转页面
                WebPage.launch(context, "http://static.shop.example/member/vip.html")
            }
        })
        // 嘟嘟故事
        ll_joujou.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // 判断用户类型，商家代发用户和普通用户进入不同的页面
                when (UserProfile.read().isAgentPay) {
                    // Agent-pay users get a separate page, and every other user posts JumpTab so
                    // the host can switch to the joujou tab.
                    true -> AgentAct.launch(context)
                    else -> EventBus.getDefault().post(JumpTab(MainActivity.TAB_JOUJOU))
                }
            }
        })

        // 拉取首页数据
        LoadHomeDataTask(this).execute()
    }

    /**
     * Autoplay restarts each time the fragment comes back to the foreground and is halted in
     * onStop, so neither banner scrolls while the fragment is stopped.
     */
    override fun onResume() {
        super.onResume()
        banner.startAutoPlay()
        banner_special.startAutoPlay()
    }

    /**
     * Stopping here rather than in onPause keeps the banners rolling while the fragment is only
     * paused.
     */
    override fun onStop() {
        super.onStop()
        banner.stopAutoPlay()
        banner_special.stopAutoPlay()
    }

    // 主要用于绑定焦点图列表数据
    private fun initBanner(banners: List<Banner>) {
        // Runs again on every successful refresh. The data, the image loader and the click
        // listener are all set again, so the listener always reads the same list that was given to
        // setData.
        banner.setData(banners, null)
        banner.setmAdapter(object : XBanner.XBannerAdapter {
            override fun loadBanner(xBanner: XBanner?,
                                    model: Any?,
                                    view: View?,
                                    position: Int) {
                Glide.with(context)
                        .load((model as Banner)
                                .icon)
                        .into(view as ImageView)
            }
        })
        banner.setOnItemClickListener(object : XBanner.OnItemClickListener {
            override fun onItemClick(xBanner: XBanner?, position: Int) {
                // Position indexes the banners list captured by this call, which is the list shown
                // by setData.
                val currBanner = banners[position]
                // 根据类型跳转页面
                when (currBanner.bannerType) {
                    // bannerType picks the target: a web page for WEBPAGE, a goods id for NORMAL
                    // and ACTIVITY, a tag id for a CATEGORY goods list, or a topic id opened as a
                    // design topic. Any other type matches no branch, and the tap does nothing.
                    Constant.KEY.BANNER_WEBPAGE -> WebPage.launch(context, currBanner.webPage)
                    Constant.KEY.BANNER_NORMAL -> GoodsAct.launch(context, currBanner.targetID)
                    Constant.KEY.BANNER_ACTIVITY -> GoodsAct.launch(context, currBanner.targetID)
                    Constant.KEY.BANNER_CATEGORY -> GoodsListAct.launchByTag(context, currBanner.targetID, "商品列表")
                    Constant.KEY.BANNER_SPECIAL -> SpecialAct.launch(context, currBanner.targetID, SpecialAct.SPECIAL_DESIGN, "专题商品")
                }
            }
        })
    }


    // 初始化闪购商品信息
    private fun initFlashGoods(goods: List<Goods>) {
        // 转换数据
        val temps = ArrayList<Goods>()
        // Copies into a new mutable list so the blank item can be appended without changing
        // HomeData's list.
        for (item in goods) {
            temps.add(item)
        }
        // The trailing blank Goods becomes the "more" cell, because convert shows ll_more for any
        // goodsID not above 0. For example, three flash goods give four cells: positions 0 to 2
        // hold goods and position 3 is "more".
        temps.add(Goods())

        // setNewData swaps the whole list, so a refresh never keeps items from the previous load.
        adapterFlash.setNewData(temps)
    }

    // 初始化焦点图专题列表
    private fun initSpecialBanner(specials: List<Special>) {
        // Follows the same rebind pattern as initBanner, but loads each topic's zoomImg and opens
        // the tapped topic with its own id, type and label.
        banner_special.setData(specials, null)
        banner_special.setmAdapter(object : XBanner.XBannerAdapter {
            override fun loadBanner(xBanner: XBanner?,
                                    model: Any?,
                                    view: View?,
                                    position: Int) {
                Glide.with(context)
                        .load((model as Special)
                                .zoomImg)
                        .into(view as ImageView)
            }
        })
        banner_special.setOnItemClickListener(object : XBanner.OnItemClickListener {
            override fun onItemClick(xBanner: XBanner?, position: Int) {
                // Position indexes the specials list given to setData in this call.
                val special = specials[position]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
    }

    // 初始化公告列表
    private fun initArticleTips(articles: List<Article>) {
        // 设置数据
        text_article_tip.setDataSetAdapter(object : DataSetAdapter<Article>(articles) {
            // Each notice's label is the text shown on its line of the rolling view.
            override fun text(article: Article): String {
                return article.label
            }
        })
        // 滚动事件
        text_article_tip.setOnItemClickListener(object : VerticalRollingTextView.OnItemClickListener {
            // Position indexes the articles list wrapped by the DataSetAdapter, so a tap opens
            // that notice's webPage.
            override fun onItemClick(view: VerticalRollingTextView?, position: Int) {
                // 跳转到网页地址
                WebPage.launch(context, articles[position].webPage)
            }
        })
        // 运行
        text_article_tip.run()
    }

    // 初始化5个固定专题
    private fun initSpecialFixed(specials: List<Special>) {
        // Glide展示
        // 第一张图
        Glide.with(this.context)
                .load(specials[0].zoomImg)
                .into(img_special_fixed1)
        // 第二张图
        Glide.with(this.context)
                .load(specials[1].zoomImg)
                .into(img_special_fixed2)
        // 第三张图
        Glide.with(this.context)
                .load(specials[2].zoomImg)
                .into(img_special_fixed3)
        // 第四张图
        Glide.with(this.context)
                .load(specials[3].zoomImg)
                .into(img_special_fixed4)
        // 第五张图
        Glide.with(this.context)
                .load(specials[4].zoomImg)
                .into(img_special_fixed5)
        // 绑定事件
        img_special_fixed1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Each listener reads its slot from the list captured when initSpecialFixed ran.
                // The method indexes slots 0 through 4, so it expects at least five fixed
                // specials; with fewer, the first missing index throws before any listener is set.
                val special = specials[0]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
        img_special_fixed2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val special = specials[1]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
        img_special_fixed3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val special = specials[2]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
        img_special_fixed4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val special = specials[3]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
        img_special_fixed5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val special = specials[4]
                SpecialAct.launch(context, special.specialID, special.specialType, special.label)
            }
        })
    }

    /*
     * 商品适配器，主要用于今日闪购
     */
    private inner class FlashAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.row_home_flash, null) {
        /**
         * The lint suppression covers price text built by concatenating a currency sign with the
         * price.
         */
        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, goods: Goods) {
            // 判断类型
            if (goods.goodsID > 0) {
                // 判断是否闪购
                if (goods.isFlash) {
                    // 开启闪购显示
                    helper.setText(R.id.text_flash_name, goods.label)
                            .setText(R.id.text_flash_price, "￥" + if (UserProfile.isVip()) goods.vipPrice else goods.shopPrice)
                            .setText(R.id.text_flash_market, "￥" + goods.marketPrice)
                    // 原价分割线
                    helper.getView<TextView>(R.id.text_flash_market).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    // 读取图片
                    Glide.with(this@HomeFg.context)
                            .load(goods.zoomImg)
                            .into(helper.getView(R.id.img_flash) as ImageView)
                    // 区域切换
                    helper.getView<View>(R.id.ll_flash).setVisibility(View.VISIBLE)
                    // Flash goods show their name, a price chosen by VIP status (vipPrice for
                    // VIPs, shopPrice otherwise) and a struck-through market price. ll_goods is
                    // hidden so only one panel shows.
                    helper.getView<View>(R.id.ll_goods).setVisibility(View.GONE)
                } else {
                    // 非闪购商品，显示普通商品
                    helper.setText(R.id.text_goods_name, goods.label)
                            .setText(R.id.text_goods_price, "￥" + if (UserProfile.isVip()) goods.vipPrice else goods.shopPrice)
                    // 读取图片
                    Glide.with(this@HomeFg.context)
                            .load(goods.zoomImg)
                            .into(helper.getView(R.id.img_goods) as ImageView)
                    // 区域切换
                    helper.getView<View>(R.id.ll_flash).setVisibility(View.GONE)
                    // Non-flash goods show only their name, a VIP-dependent price and an image,
                    // with no market price.
                    helper.getView<View>(R.id.ll_goods).setVisibility(View.VISIBLE)
                }
                // Rows are recycled, so every branch sets the visibility of all three panels;
                // otherwise a reused view could still show its old "more" or goods panel.
                helper.getView<View>(R.id.ll_more).setVisibility(View.GONE)

            } else {
                // Any goodsID of 0 or below, such as the appended blank item, shows only the
                // "more" panel.
                helper.getView<View>(R.id.ll_flash).setVisibility(View.GONE)
                helper.getView<View>(R.id.ll_goods).setVisibility(View.GONE)
                helper.getView<View>(R.id.ll_more).setVisibility(View.VISIBLE)
            }

        }
    }

    /*
     * 闪购专题适配器，主要用于底部专题的展示
     */
    private inner class SpecialFootAdapter : BaseQuickAdapter<Special, BaseViewHolder>(R.layout.row_home_special, null) {
        /**
         * Each bind creates a new FlashAdapter, layout manager and click listener for the row's
         * nested strip. A recycled row therefore never keeps the previous topic's goods or its
         * click target.
         */
        override fun convert(helper: BaseViewHolder, special: Special) {
            // 读取图片信息
            Glide.with(this@HomeFg.context)
                    .load(special.zoomImg)
                    .into(helper.getView(R.id.img_special) as ImageView)
            // 设置列表数据
            val adapter = FlashAdapter()
            // recycler_goods is looked up inside this row's view, not the fragment's, so each
            // topic row gets its own strip.
            val recycler = helper.getView<RecyclerView>(R.id.recycler_goods)
            recycler.layoutManager = LinearLayoutManager(this@HomeFg.context, LinearLayoutManager.HORIZONTAL, false)
            recycler.adapter = adapter
            // 转换数据
            val temps = ArrayList<Goods>()
            for (item in special.goods) {
                temps.add(item)
            }
            // Uses the same copy-and-append as initFlashGoods. Tapping this topic's blank "more"
            // cell opens its goods list through launchBySpecial with the topic's id and label,
            // while real items open their goods page.
            temps.add(Goods())
            adapter.setNewData(temps)
            // 列表商品点击跳转
            adapter.setOnItemClickListener { _, _, position ->
                val goodsID = adapter.getItem(position).goodsID
                // 判断是否为 更多
                if (goodsID == 0L) {
                    // 跳转到商品列表
                    GoodsListAct.launchBySpecial(this@HomeFg.context, special.specialID, special.label)
                } else {
                    // 跳转到商品详情
                    GoodsAct.launch(this@HomeFg.context, goodsID)
                }
            }

        }
    }

    /*
     * 拉取首页数据
     */
    private class LoadHomeDataTask(controller: HomeFg) : ApiTask<HomeData>(controller.context, "") {
        /**
         * Holds the fragment only weakly so a request still in flight does not keep a closed
         * fragment and its views reachable; each callback checks get() again before using it.
         */
        private val weakController = WeakReference<HomeFg>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            // 展示loading
            if (weakController.get() != null && weakController.get()!!.view.findViewById<View>(R.id.swipe_refresh) != null && !weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                // Shows the spinner for the first load. It is skipped when the fragment or
                // swipe_refresh is gone, or when a pull has already set it refreshing.
                weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setRefreshing(true)
            }
        }

        /**
         * ApiException from ShopApi is passed up to ApiTask; onPostExecute then relies on isError
         * rather than on t to tell success from failure.
         */
        @Throws(ApiException::class)
        override fun doInBackground(): HomeData? {
            // Skips the network call if the fragment was already collected before the task ran.
            if (weakController.get() == null) return null
            return ShopApi.instance.home()
        }

        /**
         * The whole update is skipped if the fragment or its view is gone, or the view no longer
         * holds swipe_refresh.
         */
        override fun onPostExecute(t: HomeData?) {
            super.onPostExecute(t)
            // 更新首页banner
            if (weakController.get() != null && weakController.get()!!.view?.findViewById<View>(R.id.swipe_refresh) != null) {
                // The reference is taken once here so the rest of the update works on a single
                // strong reference.
                val controller = weakController.get()!!
                // The spinner is cleared on both success and error, so a failed pull does not
                // leave it spinning.
                controller.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setRefreshing(false)
                // On success t is treated as non-null. The init calls run in this order, and an
                // exception in one (for example, fewer than five fixed specials in
                // initSpecialFixed) stops the ones after it, including the foot list.
                if (!this.isError) {
                    // 初始化banner
                    controller.initBanner(t!!.banners)
                    // 初始化专题图
                    controller.initSpecialBanner(t.bannerSpecials)
                    // 底部抢购的公告
                    controller.initArticleTips(t.articles)
                    // 初始化闪购商品
                    controller.initFlashGoods(t.flashGoods)
                    // 初始化5个静态专题
                    controller.initSpecialFixed(t.fixedSpecials)
                    // 底部闪购专题图
                    controller.adapterSpecialFoot.setNewData(t.footSpecials)
                }
            }
        }
    }
}
