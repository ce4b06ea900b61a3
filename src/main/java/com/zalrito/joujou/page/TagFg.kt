/*
 * Shows a pull-to-refresh, paged list of goods for one tag, whose id reaches the fragment through
 * the arguments bundle built by newInstance. onViewCreated wires the RecyclerView, item clicks,
 * load-more and pull-to-refresh, and schedules a first load; every load starts a fresh
 * LoadGoodsTask. The task reads the shared adapter's isLoading flag twice: in onPreExecute to
 * choose between a reload from the first page and the next page, and in onPostExecute to replace
 * or append the data. The task reaches the fragment only through a weak reference and returns
 * early when the fragment or its view is gone.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

class TagFg: Fragment() {
    companion object{
        /**
         * Use this instead of the constructor: onCreate reads the id from the "tagID" argument and
         * expects the bundle to be set.
         */
        fun newInstance(tagID:Long): TagFg{
            val args = Bundle()
            args.putLong("tagID", tagID)
            val fg = TagFg()
            fg.arguments = args
            return fg
        }
    }
    private var tagID:Long = 0

    /**
     * This one adapter holds the list and its load-more state, and every LoadGoodsTask reads and
     * updates it through the fragment.
     */
    private var adapter = GoodsAdapter()



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.act_goods_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagID = arguments.getLong("tagID")
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //加载商品列表
        //设置列表适配器
        this.view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this.context)
        this.view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty_goods, this.view.findViewById(R.id.recycler_view),false))

        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _, _, position ->
            //打开商品详情
            GoodsAct.launch(this.context, adapter.getItem(position)!!.goodsID)
        })
        // The adapter calls this when the user scrolls near the end; while it runs,
        // adapter.isLoading is true, which tells the task to fetch the next page.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            LoadGoodsTask(this,tagID).execute()
        }, this.view.findViewById(R.id.recycler_view))

        //刷新监听器
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            LoadGoodsTask(this,tagID).execute()
        }

        // The first load runs on the main looper 100 ms after the view is set up, if the view is
        // still there.
        Handler().postDelayed(object :Runnable{
            override fun run() {
                if (this@TagFg.view != null) LoadGoodsTask(this@TagFg,tagID).execute()
            }
        },100)

    }

    /**
     * The weak reference lets the fragment be collected while a request is in flight, so each
     * callback checks it before touching views.
     */
    private class LoadGoodsTask(controller:TagFg, val tagID:Long): ApiTask<List<Goods>>(controller.context, ""){
        private val weakController = WeakReference<TagFg>(controller)

        private var page = Constant.DATA.PAGE_FIRST

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get() ?: return
            val controller = weakController.get()!!
            // Not loading more means a first load or a pull-to-refresh: start again from the first
            // page, show the spinner and turn load-more back on.
            if (!controller.adapter.isLoading) {
                page = Constant.DATA.PAGE_FIRST
                if (!controller.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                    weakController.get()!!.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
                }
                controller.adapter.setEnableLoadMore(true)
            } else {
                val currentPosition = controller.adapter.itemCount - 1
                // The page is worked out from the rows already shown; with a page size of 10 and
                // an itemCount of 21, (21 - 1) / 10 gives page 2.
                page = currentPosition / Constant.DATA.PAGE_SIZE
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): List<Goods>? {
            // If the fragment is gone, no request is made and onPostExecute returns before using
            // the null result.
            if (weakController.get() == null) {
                return null
            }
            return ShopApi.getInstance().tagGoods(tagID, page)
        }

        override fun onPostExecute(t: List<Goods>?) {
            super.onPostExecute(t)
            weakController.get() ?: return
            val controller = weakController.get()!!
            // The view may have been destroyed while the request ran, so nothing is updated then.
            if (controller.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) == null){
                return
            }



            controller.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

            // On error the list is left as it was and only the load-more state is marked as
            // failed.
            if (isError) {
                controller.adapter.loadMoreFail()
                return
            }
            // A refresh replaces the whole list; a load-more appends this page to it.
            if (!controller.adapter.isLoading) {
                controller.adapter.setNewData(t)
            } else {
                controller.adapter.addData(t!!)
            }
            // Only a full, non-empty page leaves load-more enabled; with a page size of 10, 20
            // rows continue, while 7 or 0 rows end the list.
            if (t!!.size % Constant.DATA.PAGE_SIZE == 0 && !t.isEmpty()) {
                controller.adapter.loadMoreComplete()
            } else {
                controller.adapter.loadMoreEnd()
            }
        }

    }



    private inner class GoodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.row_goods, null) {
        override fun convert(helper: BaseViewHolder, goods: Goods) {
            helper.setText(R.id.tv_name, goods.label)
                    .setText(R.id.tv_price, String.format("￥%.2f", if (UserProfile.isVip()) goods.vipPrice else goods.shopPrice))
            Glide.with(this@TagFg.context).load(goods.zoomImg)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.iv_icon))
        }
    }
}
