/*
 * Shows the agent's goods in a pull-to-refresh list and opens a goods page when a row is tapped.
 * onViewCreated sets up the list, the empty view, the click handler and the refresh listener, then
 * starts a LoadGoodsTask; each pull starts a new one. The task turns the spinner on, requests the
 * first page of agent goods from AgentApi, then stops the spinner and replaces the rows unless the
 * task reports an error. Each row shows the title, a price and a cover image loaded with Glide.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.support.v4.app.Fragment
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
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import kotlinx.android.synthetic.main.frag_agent_goods.*

import java.lang.ref.WeakReference

class AgentGoodsFg : Fragment() {
    private val adapter = GoodsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_agent_goods, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty_goods, recycler_view, false))
        // The lambda's own parameter is also named adapter, so the fragment's field is reached
        // through this.adapter; the tapped item's goodsID is passed to GoodsAct.
        adapter.setOnItemClickListener { adapter, view, position ->
            GoodsAct.launch(context, this.adapter.getItem(position)!!.goodsID)
        }
        swipe_refresh.setOnRefreshListener {
            LoadGoodsTask(this@AgentGoodsFg).execute()
        }
        // The first load runs as soon as the view exists, so the list fills without waiting for a
        // pull.
        LoadGoodsTask(this@AgentGoodsFg).execute()
    }

    private inner class GoodsAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.row_goods, null) {

        /**
         * Runs for each bound row; the price is formatted to two decimals, so 12.5 shows as
         * ￥12.50.
         */
        override fun convert(helper: BaseViewHolder, goods: Goods) {
            // VIP users see the VIP price, everyone else the shop price
            helper.setText(R.id.text_title, goods.label)
                    .setText(R.id.text_price, "￥%.2f".format(if (UserProfile.isVip()) goods.vipPrice else goods.shopPrice))
            Glide.with(context)
                    .load(goods.zoomImg)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.image_cover))
        }
    }

    // Holds the fragment weakly so a running request doesn't keep it alive
    private class LoadGoodsTask(controller: AgentGoodsFg) : ApiTask<List<Goods>>(controller.context, "") {
        /**
         * doInBackground and both callbacks check this reference and skip their work once it has
         * been cleared.
         */
        private val weakController = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.let {
                // swipe_refresh is null when the fragment has no view; the spinner is only
                // switched on when it is not already showing, as it already is after a user pull.
                if (it.swipe_refresh != null && !it.swipe_refresh.isRefreshing) it.swipe_refresh.isRefreshing = true
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): List<Goods>? =
                if (weakController.get() == null) null else AgentApi.instance.agentGoods(Constant.DATA.PAGE_FIRST)

        override fun onPostExecute(t: List<Goods>?) {
            super.onPostExecute(t)
            weakController.get()?.let {
                if (it.swipe_refresh != null) {
                    it.swipe_refresh.isRefreshing = false
                    // On error the spinner still stops but the previous rows stay in place.
                    if (!isError) it.adapter.setNewData(t)
                }
            }
        }
    }
}
