/*
 * Lists the coupons that ShopApi.userCoupons() returns in a pull-to-refresh list, each row showing
 * the coupon's label, its validity range and its image. onCreate wires up the list and its empty
 * view, then starts a LoadTask, and each later pull starts another one. LoadTask holds the
 * activity only weakly, turns the refresh spinner on before the request and off after it, and
 * passes the result to the adapter.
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
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Coupon
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper

import kotlinx.android.synthetic.main.act_my_coupon.*

import java.lang.ref.WeakReference

class MyCouponAct : BaseAct() {

    private val context: Context = this
    private val adapter = CouponAdapter()

    private inner class CouponAdapter : BaseQuickAdapter<Coupon, BaseViewHolder>(R.layout.row_coupon, null) {
        override fun convert(helper: BaseViewHolder, coupon: Coupon) {
            // The date line places onUseTime and offUseTime, each formatted by TimeHelper, after
            // the fixed prefix and joins them with a dash.
            helper.setText(R.id.txt_label, coupon.label)
                .setText(R.id.txt_date, "有效期：${TimeHelper.parseToISODateTimeStr(coupon.onUseTime)}" +
                    " - ${TimeHelper.parseToISODateTimeStr(coupon.offUseTime)}")

            // Glide is bound to the adapter's mContext and fades the coupon's zoomImg into the row
            // image once it has loaded.
            Glide.with(mContext)
                .load(coupon.zoomImg)
                .crossFade()
                .into(helper.getView<ImageView>(R.id.img_coupon))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_coupon)
        showBackBtn()

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        // The adapter shows this view whenever it holds no rows, so an empty result displays this
        // layout; attachToRoot false gives it the list's layout params without adding it to the
        // list directly.
        adapter.emptyView = layoutInflater.inflate(R.layout.layout_empty_coupon, recycler_view, false)

        swipe_refresh.setOnRefreshListener {
            LoadTask(this@MyCouponAct).execute()
        }
        // This is the first load on opening; every pull on swipe_refresh starts a fresh LoadTask
        // with the same steps.
        LoadTask(this).execute()
    }

    private class LoadTask(controller: MyCouponAct) : ApiTask<List<Coupon>>(controller.context, "") {

        /**
         * Each step reads the activity through this weak reference and does nothing once the
         * activity has been collected.
         */
        private val weakController = WeakReference<MyCouponAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.run{
                swipe_refresh.isRefreshing = true
            }
        }

        override fun doInBackground(): List<Coupon>? {
            // When the activity is gone this returns null without calling the API, and
            // onPostExecute then finds no activity and does nothing.
            return if (weakController.get() == null)
                null else
                    ShopApi.instance.userCoupons()
        }

        override fun onPostExecute(coupons: List<Coupon>?) {
            super.onPostExecute(coupons)
            weakController.get()?.run{
                swipe_refresh.isRefreshing = false
                // On error the previous rows stay on screen; otherwise setNewData replaces the
                // whole list, so a refresh never stacks duplicate rows.
                if (!isError) {
                    adapter.setNewData(coupons)
                }
            }
        }
    }

    companion object {

        /**
         * Opens this page with an explicit intent that carries no extras.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MyCouponAct::class.java)
            context.startActivity(intent)
        }
    }
}
