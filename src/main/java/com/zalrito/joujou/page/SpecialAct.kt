/*
 * Shows a special's cover image above a paged list of goods images, loaded from ShopApi by a
 * background task. The activity reads the special id from each intent and starts a LoadGoodsTask,
 * which holds the activity only weakly. The same task serves the first load, pull-to-refresh and
 * load-more: adapter.isLoading decides, in onPreExecute and again in onPostExecute, whether to
 * restart from the first page and replace the list or to append the next page.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Special
import com.zalrito.joujou.models.SpecialGoods
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.Utils
import kotlinx.android.synthetic.main.act_special.*
import java.lang.ref.WeakReference

class SpecialAct : BaseAct() {

    companion object {

        val SPECIAL_DESIGN = "DESIGN"
        val SPECIAL_GOODS = "GOODS"

        /**
         * Goods-type specials open GoodsListAct with the label; any other type opens this activity
         * with only the id, so the label is dropped.
         */
        fun launch(context: Context, specialID: Long, specialType: String, label: String) {
            if (specialType == SPECIAL_GOODS) {
                GoodsListAct.launchBySpecial(context, specialID, label)
            } else {
                context.startActivity(Intent(context, SpecialAct::class.java)
                        .putExtra("specialID", specialID))
            }
        }
    }

    private var specialID: Long = 0L
    private var context: Context = this
    private var adapter: SpecialAdapter = SpecialAdapter()
    /**
     * Read once when the activity is built; both the cover and each row are scaled to this width.
     */
    private val screenWidth = Utils.screenWidth()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_special)
        // The launch intent is handled like a later one, so the first load starts here, after
        // setContentView, because the task's onPreExecute touches swipe_refresh.
        onNewIntent(intent)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> GoodsAct.launch(context, adapter.getItem(position)!!.goodsID) }
        // Load-more and pull-to-refresh start the same task, which picks its role from
        // adapter.isLoading.
        adapter.setOnLoadMoreListener({
            LoadGoodsTask(this, specialID).execute()
        }, recycler_view)

        swipe_refresh.setOnRefreshListener { LoadGoodsTask(this, specialID).execute() }
        img_back.setOnClickListener { finish() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            specialID = intent.getLongExtra("specialID", 0L)
            if (specialID < 1) {
                finish()
            }
            LoadGoodsTask(this, specialID).execute()
        }
    }

    private inner class SpecialAdapter : BaseQuickAdapter<SpecialGoods, BaseViewHolder>(R.layout.row_special, null) {

        override fun convert(helper: BaseViewHolder, goods: SpecialGoods) {
            val image = helper.getView<ImageView>(R.id.img_hot)
            if (goods.height > 0) {
                image.layoutParams.width = screenWidth
                // Keeps the aspect ratio at full width: a 600 wide, 400 high image on a 1080 pixel
                // screen gets 400 / 600 * 1080 = 720. Without the float conversion, integer
                // division would cut the ratio to zero.
                image.layoutParams.height = (goods.height.toFloat() / goods.width * screenWidth).toInt()
            }
            Glide.with(context).load(goods.icon).into(image)
        }
    }

    private class LoadGoodsTask(controller: SpecialAct, val specialID: Long) : ApiTask<Special>(controller.context, "") {

        private val weakController = WeakReference(controller)
        private var page = Constant.DATA.PAGE_FIRST

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.let {
                // Not loading more means a first load or refresh: restart at the first page, show
                // the spinner and reopen load-more. Otherwise the page comes from the item count:
                // with PAGE_SIZE 10 and 21 items, (21 - 1) / 10 = 2.
                if (!it.adapter.isLoading) {
                    page = Constant.DATA.PAGE_FIRST
                    if (!it.swipe_refresh.isRefreshing) {
                        it.swipe_refresh.isRefreshing = true
                    }
                    it.adapter.setEnableLoadMore(true)
                } else {
                    // continue from the page after the items already shown
                    page = (it.adapter.itemCount - 1) / Constant.DATA.PAGE_SIZE
                }
            }
        }

        override fun doInBackground(): Special? {
            // Returns null without calling the API once the activity has been collected.
            return weakController.get()?.let { ShopApi.getInstance().specialGoods(specialID, page) }
        }

        override fun onPostExecute(t: Special?) {
            super.onPostExecute(t)
            val controller = weakController.get()
            if (controller != null) {
                if (controller.swipe_refresh != null) {
                    controller.swipe_refresh.isRefreshing = false
                    // An error only marks load-more as failed and leaves the list and cover as
                    // they were.
                    if (isError) {
                        controller.adapter.loadMoreFail()
                    } else {
                        // Without an error the result is treated as non-null; a null here throws.
                        t!!
                        // On a first load or refresh the cover is sized like the rows and the list
                        // replaced; during load-more an empty page adds nothing.
                        if (!controller.adapter.isLoading) {
                            if (t.height > 0) {
                                controller.img_special.layoutParams.width = controller.screenWidth
                                controller.img_special.layoutParams.height = (t.height.toFloat() / t.width * controller.screenWidth).toInt()
                            }
                            Glide.with(controller.context)
                                    .load(t.coverImg)
                                    .crossFade()
                                    .into(controller.img_special)
                            controller.adapter.setNewData(t.specialGoods)
                        } else {
                            if (t.specialGoods.isNotEmpty()) {
                                controller.adapter.addData(t.specialGoods)
                            }
                        }
                        // A non-empty page whose size is a multiple of PAGE_SIZE keeps load-more
                        // open. With PAGE_SIZE 10, a page of 7 ends the list, but a full last page
                        // of 10 needs one more, empty, request before it ends.
                        if (t.specialGoods.size % Constant.DATA.PAGE_SIZE == 0 && t.specialGoods.isNotEmpty()) {
                            controller.adapter.loadMoreComplete()
                        } else {
                            controller.adapter.loadMoreEnd()
                        }
                    }
                }
            }
        }
    }
}
