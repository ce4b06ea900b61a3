/*
 * Shows a scrolling list of goods whose source is chosen by the extras the companion launch
 * helpers put in the starting intent. The activity reads those extras into its fields and sets the
 * bar title. It then runs a LoadGoodsTask, which fetches one page from ShopApi or AgentApi on a
 * worker and feeds the result into the adapter. Pull-to-refresh and load-more both start new tasks
 * from the same fields. Each task decides from the adapter's state whether it is a first-page
 * refresh or an append.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import kotlinx.android.synthetic.main.act_goods_list.*

import java.lang.ref.WeakReference

/**
 * Every load, whether first show, refresh or load-more, builds a fresh task from the current
 * fields, so the task itself holds no list state between requests.
 */
class GoodsListAct: BaseAct() {
    /**
     * These strings travel as the "launchType" extra and are matched in both onNewIntent and
     * LoadGoodsTask.doInBackground, so a new mode needs a branch in both places.
     */
    companion object {
        val LAUNCH_TAG = "tag"
        val LAUNCH_KEYWORD = "keyword"
        val LAUNCH_FLASH = "flash"
        val LAUNCH_HOT = "hot"
        val LAUNCH_SPECIAL = "special"
        val LAUNCH_CATEGORY = "category"
        val LAUNCH_AGENT = "agent"

        /**
         * Each helper writes "launchType" plus only the ID or text its mode needs; onNewIntent
         * reads back exactly those keys.
         */
        fun launchByTag(context: Context, tagID: Long, title: String) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("tagID", tagID)
            intent.putExtra("title", title)
            intent.putExtra("launchType", LAUNCH_TAG)

            context.startActivity(intent)
        }

        fun launchBySearch(context: Context, keyword: String) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("keyword", keyword)
            intent.putExtra("launchType", LAUNCH_KEYWORD)

            context.startActivity(intent)
        }

        fun launchByFlash(context: Context) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("launchType", LAUNCH_FLASH)

            context.startActivity(intent)
        }

        fun launchByHot(context: Context) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("launchType", LAUNCH_HOT)

            context.startActivity(intent)
        }

        fun launchBySpecial(context: Context, specialID: Long, title: String) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("specialID", specialID)
            intent.putExtra("title", title)
            intent.putExtra("launchType", LAUNCH_SPECIAL)

            context.startActivity(intent)
        }

        fun launchByCategory(context: Context, categoryID: Long, title: String) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("categoryID", categoryID)
            intent.putExtra("title", title)
            intent.putExtra("launchType", LAUNCH_CATEGORY)

            context.startActivity(intent)
        }

        fun launchByAgent(context: Context) {
            var intent = Intent(context, GoodsListAct::class.java)
            intent.putExtra("launchType", LAUNCH_AGENT)

            context.startActivity(intent)
        }
    }

    /**
     * Lets the nested task and the item binder reach the activity as a Context through a plain
     * field.
     */
    private var context: Context = this@GoodsListAct
    private var tagID: Long = 0L
    private var keyword = ""
    private var specialID: Long = 0L
    private var categoryID: Long = 0L

    /**
     * Only a default; onNewIntent replaces it with the intent's extra before the first load.
     */
    private var launchType = LAUNCH_TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_goods_list)
        showBackBtn()
        // Routes the launch intent through the same parsing used for later intents, which also
        // starts the first page load.
        onNewIntent(intent)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        // Shown by the adapter when setNewData leaves it with no rows.
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty_goods, recycler_view, false))
        // Opens the detail screen for the tapped row's goodsID.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            GoodsAct.launch(context, adapter.getItem(position)!!.goodsID)
        }

        // Fields are read when the listener fires, so a later onNewIntent changes which list
        // further pages come from.
        adapter.setOnLoadMoreListener({
            GoodsListAct.LoadGoodsTask(
                this@GoodsListAct,
                launchType,
                tagID,
                this.keyword,
                specialID,
                categoryID
            ).execute()
        }, recycler_view)

        // Same task as load-more; because the adapter is not loading here, onPreExecute treats it
        // as a reload from the first page.
        swipe_refresh.setOnRefreshListener {
            GoodsListAct.LoadGoodsTask(
                this@GoodsListAct,
                launchType,
                tagID,
                this.keyword,
                specialID,
                categoryID
            ).execute()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.apply {
            // The when below sets the title and ID for that mode, and an unknown type ends the
            // activity.
            launchType = intent.getStringExtra("launchType")

            var title = ""

            when(launchType) {
                LAUNCH_TAG -> {
                    title = intent.getStringExtra("title")
                    tagID = intent.getLongExtra("tagID", 0L)
                    // A tag ID of 0 is the getLongExtra default, meaning the extra was absent, so
                    // the screen is closed.
                    if (tagID == 0L) {
                        finish()
                    }
                }
                LAUNCH_KEYWORD -> {
                    keyword = intent.getStringExtra("keyword")
                    title = "$keyword 相关商品"
                    if (keyword.isEmpty()) {
                        finish()
                    }
                }
                LAUNCH_FLASH -> {
                    title = "秒杀商品"
                }
                LAUNCH_HOT -> {
                    title = "特惠商品"
                }
                LAUNCH_SPECIAL -> {
                    specialID = intent.getLongExtra("specialID", 0L)
                    title = intent.getStringExtra("title")
                }
                LAUNCH_CATEGORY -> {
                    title = intent.getStringExtra("title")
                    categoryID = intent.getLongExtra("categoryID", 0)
                    if (categoryID == 0L) {
                        finish()
                    }
                }
                LAUNCH_AGENT -> {
                    title = "99开店"
                }
                else -> {
                    finish()
                }
            }
            // Title stays "" for modes that did not set one.
            supportActionBar?.setTitle(title)
            // The task is started after the branch even when finish() was called above.
            GoodsListAct.LoadGoodsTask(this@GoodsListAct, launchType, tagID, this@GoodsListAct.keyword, specialID, categoryID).execute()
        }
    }

    private var adapter = GoodsAdapter()
    /**
     * Binds each Goods row using the row_goods layout; the data list starts null and is filled by
     * the task.
     */
    private inner class GoodsAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.row_goods, null) {
        override fun convert(helper: BaseViewHolder, goods: Goods) {
            // Price shows two decimals, VIP price for VIP users and shop price otherwise, e.g.
            // 12.5 renders as ￥12.50.
            helper.setText(R.id.text_label, goods.label)
                .setText(R.id.text_price, String.format("￥%.2f", if (UserProfile.isVip()) goods.vipPrice else goods.shopPrice))

            // Glide loads zoomImg into the row image with center-crop scaling.
            goods.zoomImg.apply { Glide.with(this@GoodsListAct.context).load(this).centerCrop().into(helper.getView<ImageView>(R.id.image_goods)) }
        }

    }

    /**
     * The IDs and keyword are copied in at construction, so later field changes do not affect a
     * task already built.
     */
    private class LoadGoodsTask(controller: GoodsListAct, val launchType:String, val tagID: Long, val keyword: String, val specialID:Long, val categoryID: Long) : ApiTask<List<Goods>>(
        controller.context, "") {
        /**
         * Held weakly so a running request does not keep a finished activity alive; each phase
         * checks for null first.
         */
        private val weakController = WeakReference(controller)
        /**
         * Overwritten in onPreExecute before doInBackground reads it.
         */
        private var page = Constant.DATA.PAGE_FIRST
        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.apply {
                // If the adapter is not loading, this is a refresh. Otherwise it is an append, and
                // the page comes from the row count: with PAGE_SIZE 10 and 20 rows plus the
                // footer, itemCount 21 gives (21-1)/10 = 2.
                if (!adapter.isLoading) {
                    page = Constant.DATA.PAGE_FIRST
                    // Shows the spinner for loads not started by a swipe, such as the first load
                    // from onNewIntent.
                    if (!swipe_refresh.isRefreshing) {
                        swipe_refresh.isRefreshing = true
                    }
                    // Re-enables paging, which loadMoreEnd may have turned off on an earlier short
                    // page.
                    adapter.setEnableLoadMore(true)
                }
                else {
                    // next page index from the loaded rows, excluding the load-more footer
                    page = (adapter.itemCount - 1) / Constant.DATA.PAGE_SIZE
                }
            }
        }


        @Throws(ApiException::class)
        override fun doInBackground(): List<Goods>? {
            var goodsList: List<Goods>? = null

            // Returns null without calling the network if the activity is gone or the type matches
            // no branch.
            if (weakController.get() != null) {
                when(launchType) {
                    LAUNCH_TAG -> {
                        goodsList = ShopApi.getInstance().tagGoods(tagID, page)
                    }
                    LAUNCH_KEYWORD -> {
                        goodsList = ShopApi.getInstance().searchGoods(keyword, page)
                    }
                    LAUNCH_FLASH -> {
                        goodsList = ShopApi.getInstance().flashGoods(page)
                    }
                    LAUNCH_HOT -> {
                        goodsList = ShopApi.getInstance().hotGoods(page)
                    }
                    LAUNCH_SPECIAL -> {
                        goodsList = ShopApi.getInstance().specialGoodsList(specialID, page)
                    }
                    LAUNCH_CATEGORY -> {
                        goodsList = ShopApi.getInstance().categoryGoods(categoryID, page)
                    }
                    LAUNCH_AGENT -> {
                        goodsList = AgentApi.getInstance().agentGoods(page)
                    }
                }
            }


            return goodsList
        }

        /**
         * Results are dropped if the activity has been collected or its refresh view is null.
         */
        override fun onPostExecute(t: List<Goods>?) {
            super.onPostExecute(t)

            weakController.get()?.apply {
                swipe_refresh?.apply {
                    swipe_refresh.isRefreshing = false

                    // isError comes from ApiTask; on failure the rows are kept and the footer
                    // shows the failed state, then the method returns.
                    if (isError) {
                        adapter.loadMoreFail()
                        return
                    }

                    // Mirrors the onPreExecute test: a refresh replaces all rows, while a
                    // load-more appends this page.
                    if (!adapter.isLoading) {
                        adapter.setNewData(t)
                    }
                    else {
                        adapter.addData(t!!)
                    }

                    // Only this page's count is tested: 10 rows with PAGE_SIZE 10 leaves paging
                    // open, while 7 rows or 0 rows marks the end.
                    if (t!!.size % Constant.DATA.PAGE_SIZE == 0
                        && t.isNotEmpty()) {
                        adapter.loadMoreComplete()
                    }
                    else {
                        adapter.loadMoreEnd()
                    }
                }
            }
        }
    }
}
