/*
 * Shows a banner carousel, a list of goods and a paged list of articles. One index request fills
 * all three, and later article pages are fetched one at a time. ActivityTask runs when the view is
 * first created and on every swipe-to-refresh: it shows the spinner, fetches the index, then
 * replaces the banners, goods and first article page together. ArticleTask runs when the article
 * list asks for more and appends the next page, working out the page number from the rows already
 * shown. Both tasks hold the fragment only through a weak reference, recheck it at each step and
 * drive the article adapter's load-more state.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Activity
import com.zalrito.joujou.models.Article
import com.zalrito.joujou.models.Banner
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import com.zalrito.joujou.utils.WebPage
import com.zalrito.joujou.widget.MaxRecyclerView
import com.stx.xhb.xbanner.XBanner
import java.lang.ref.WeakReference

class ActivityFg : Fragment() {
    /**
     * Goods rows from the index response, replaced as a whole on every refresh.
     */
    private val adapterActivity = ActivityAdapter()
    /**
     * Article rows: the index response fills the first page and each ArticleTask appends one more.
     */
    private val adapterArticle = ArticleAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_activity, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A pull reruns the whole index request, so the banners, goods and articles all reload,
        // not just the articles.
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                ActivityTask(this@ActivityFg).execute()
            }

        })
        this.view.findViewById<MaxRecyclerView>(R.id.recycler_activity).layoutManager = LinearLayoutManager(context)
        this.view.findViewById<MaxRecyclerView>(R.id.recycler_activity).adapter = adapterActivity
        // Tapping a goods row opens GoodsAct for that row's goodsID.
        adapterActivity.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                GoodsAct.launch(context, adapterActivity.getItem(position)!!.goodsID)
            }
        }
        this.view.findViewById<MaxRecyclerView>(R.id.recycler_article).layoutManager = LinearLayoutManager(context)
        this.view.findViewById<MaxRecyclerView>(R.id.recycler_article).adapter = adapterArticle
        adapterArticle.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                WebPage.launch(context, adapterArticle.getItem(position)!!.webPage)
            }
        }
        // Each load-more request starts a new ArticleTask, which uses this adapter's loading state
        // and row count to pick the page.
        adapterArticle.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                ArticleTask(this@ActivityFg).execute()
            }

        }, this.view.findViewById<MaxRecyclerView>(R.id.recycler_article))
        // This first load has no pull gesture behind it, so ActivityTask's onPreExecute turns the
        // spinner on itself.
        ActivityTask(this).execute()
    }

    /**
     * Called only after a successful index load. The click listener reads from the banners list
     * passed into this same call, so a tapped position always matches the data given to setData.
     */
    private fun initViewPager(banners: List<Banner>) {
        view.findViewById<XBanner>(R.id.banner).setData(banners, null)
        view.findViewById<XBanner>(R.id.banner).setmAdapter(object : XBanner.XBannerAdapter {
            override fun loadBanner(banner: XBanner?, model: Any?, view: View?, position: Int) {
                val b = model as Banner
                val img = view as ImageView
                // Each carousel page is an ImageView filled from the banner's icon.
                Glide.with(context).load(b.icon).into(img)
            }
        })
        view.findViewById<XBanner>(R.id.banner).setOnItemClickListener(object : XBanner.OnItemClickListener {
            override fun onItemClick(banner: XBanner?, position: Int) {
                // The banner type decides what to open: webPage for web banners, targetID for the
                // other types. A type that matches none of these constants does nothing on tap.
                val type = banners[position].bannerType
                if (type == Constant.KEY.BANNER_WEBPAGE) {
                    WebPage.launch(context, banners[position].webPage)
                } else if (type == Constant.KEY.BANNER_NORMAL || type == Constant.KEY.BANNER_ACTIVITY) {
                    GoodsAct.launch(context, banners[position].targetID)
                } else if (type == Constant.KEY.BANNER_CATEGORY) {
                    GoodsListAct.launchByTag(context, banners[position].targetID, "商品列表")
                } else if (type == Constant.KEY.BANNER_SPECIAL) {
                    SpecialAct.launch(context, banners[position].targetID, SpecialAct.SPECIAL_DESIGN, "专题商品")
                }
            }

        })
    }

    /**
     * Shares the row_article layout with articles. It hides the subtitle and shows the area and
     * usage-period fields, with the period built by TimeHelper from onUseTime and offUseTime.
     */
    private inner class ActivityAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.row_article, null) {
        override fun convert(helper: BaseViewHolder, goods: Goods) {
            helper.setText(R.id.txt_title, goods.label)
                    .setText(R.id.txt_areaName, goods.useAddress)
                    .setText(R.id.txt_using, TimeHelper.parseToPeriod(goods.onUseTime, goods.offUseTime))
            helper.getView<View>(R.id.txt_subTitle).visibility = View.GONE
            helper.getView<View>(R.id.txt_areaName).visibility = View.VISIBLE
            helper.getView<View>(R.id.txt_using).visibility = View.VISIBLE
            Glide.with(context).load(goods.zoomImg).into(helper.getView<View>(R.id.img_article) as ImageView)
        }
    }

    private inner class ArticleAdapter : BaseQuickAdapter<Article, BaseViewHolder>(R.layout.row_article, null) {
        override fun convert(helper: BaseViewHolder, article: Article) {
            helper.setText(R.id.txt_title, article.label)
                    .setText(R.id.txt_subTitle, article.subLabel)
            helper.getView<View>(R.id.txt_areaName).visibility = View.GONE
            // Visibility is set on every bind because a recycled row keeps the state of the item
            // it showed before. A null or empty subLabel hides the subtitle.
            helper.getView<View>(R.id.txt_subTitle).visibility = if (article.subLabel.isNullOrEmpty()) View.GONE else View.VISIBLE
            Glide.with(context).load(article.coverImg).into(helper.getView<View>(R.id.img_article) as ImageView)
        }
    }

    /**
     * Loads the index for the whole screen. Only a weak reference to the fragment is kept, so a
     * running request does not keep a closed fragment alive.
     */
    private class ActivityTask(controller: ActivityFg) : ApiTask<Activity>(controller.context, "") {
        private val weakController = WeakReference(controller)
        override fun onPreExecute() {
            super.onPreExecute()
            if (weakController.get() != null) {
                if (weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null) {
                    // Load more is turned back on here, so a refresh after the articles were
                    // marked as ended can page again.
                    weakController.get()!!.adapterArticle.setEnableLoadMore(true)
                    // After a pull the spinner is already showing; only the first load needs it
                    // switched on here.
                    if (!weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                        weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
                    }
                }
            }
        }

        override fun doInBackground(): Activity? {
            // If the fragment is gone, null is returned and no network call is made.
            return if (weakController.get() == null) null else ShopApi.instance.activityIndex()
        }

        override fun onPostExecute(t: Activity?) {
            super.onPostExecute(t)
            if (weakController.get() != null) {
                // The safe call covers a fragment whose view has been destroyed while it still
                // exists, so nothing is touched in that case.
                if (weakController.get()!!.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null) {
                    weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    // A failed index request is reported through the article adapter's load-more
                    // failure state. The banners and goods keep whatever they showed before.
                    if (isError) {
                        weakController.get()!!.adapterArticle.loadMoreFail()
                    } else {
                        // The non-null assertion depends on a response being present whenever
                        // isError is false.
                        weakController.get()!!.initViewPager(t!!.banners)
                        weakController.get()!!.adapterActivity.setNewData(t.goods)
                        weakController.get()!!.adapterArticle.setNewData(t.articles)
                        // A first page shorter than PAGE_SIZE means there is nothing more to
                        // fetch. With PAGE_SIZE 10, 7 articles end paging at once.
                        if (t.articles.size < Constant.DATA.PAGE_SIZE) {
                            weakController.get()!!.adapterArticle.loadMoreEnd()
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches one further page of articles and appends it. A new instance is made for every
     * load-more request.
     */
    private class ArticleTask(controller: ActivityFg) : ApiTask<List<Article>>(controller.context, "") {
        private val weakController = WeakReference(controller)
        /**
         * Stays at PAGE_FIRST unless a load-more is in progress when the task starts.
         */
        private var page = Constant.DATA.PAGE_FIRST
        override fun onPreExecute() {
            super.onPreExecute()
            if (weakController.get() != null) {
                // With PAGE_SIZE 10 and an itemCount of 21, the page is 20 / 10 = 2.
                if (weakController.get()!!.adapterArticle.isLoading) {
                    // next page derived from the number of rows already shown
                    page = (weakController.get()!!.adapterArticle.itemCount - 1) / Constant.DATA.PAGE_SIZE
                }
            }
        }

        override fun doInBackground(): List<Article>? {
            // A missing fragment skips the request and yields null.
            return if (weakController.get() == null) null else ShopApi.instance.articles(page)
        }

        override fun onPostExecute(t: List<Article>?) {
            super.onPostExecute(t)
            if (weakController.get() != null) {
                // On a failure the adapter shows its retry state, and the rows already loaded stay
                // in place.
                if (isError) {
                    weakController.get()!!.adapterArticle.loadMoreFail()
                } else {
                    // An empty page means the previous page was the last one.
                    if (t!!.isEmpty()) {
                        weakController.get()!!.adapterArticle.loadMoreEnd()
                    } else {
                        weakController.get()!!.adapterArticle.addData(t)
                        // A page that came back short is the last one, so paging stops. With
                        // PAGE_SIZE 10, a page of 5 ends paging.
                        if (t.size % Constant.DATA.PAGE_SIZE > 0) {
                            weakController.get()!!.adapterArticle.loadMoreEnd()
                        } else {
                            // A full page leaves paging open, so the next scroll to the end asks
                            // for the following page.
                            weakController.get()!!.adapterArticle.loadMoreComplete()
                        }
                    }
                }
            }
        }
    }
}
