/*
 * Lists coupons in a pull-to-refresh list and claims one when its row is tapped. onCreate wires
 * the adapter and the refresh listener, then runs LoadTask once, and each pull runs LoadTask
 * again. LoadTask turns the spinner on before the request and off after it, and replaces the list
 * data on success. Tapping a row runs CouponGetTask with that coupon's ID, which shows a toast
 * when it ends without error; the list is not reloaded afterwards.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Coupon
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper

import java.lang.ref.WeakReference

/**
 * 优惠券领取界面 ^_^
 */
class CouponAct : BaseAct() {
    /**
     * No extras are passed, so the screen always loads the full list itself.
     */
    companion object {
        fun launch(context:Context){
            context.startActivity(Intent(context,CouponAct::class.java))
        }
    }

    private val adapter = CouponAdapter()
    /**
     * Keeps the activity as a plain Context so the nested tasks can hand controller.context to
     * ApiTask and Toast.
     */
    private val context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_coupon)
        showBackBtn()
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // Nothing blocks repeated taps, so each tap sends its own claim request for the coupon at
        // that position.
        adapter.setOnItemClickListener { baseAdapter, _, position ->
            CouponGetTask(this,adapter.getItem(position)!!.couponID).execute()
        }
        // A pull while a load is still running starts another LoadTask; nothing cancels the first,
        // and whichever finishes last sets the list.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            LoadTask(this).execute()
        }
        LoadTask(this).execute()
    }

    private inner class CouponAdapter : BaseQuickAdapter<Coupon, BaseViewHolder>(R.layout.row_coupon) {
        override fun convert(helper: BaseViewHolder, coupon: Coupon) {
            helper.setText(R.id.text_coupon_label,coupon.label)
                    .setText(R.id.text_coupon_create
                            ,"有效期：${TimeHelper.parseToISODateTimeStr(coupon.onUseTime)} - ${TimeHelper.parseToISODateTimeStr(coupon.offUseTime)}"
                    )
            Glide.with(mContext)
                    .load(coupon.zoomImg)
                    .crossFade()
                    .into(helper.getView<View>(R.id.img_coupon) as ImageView)
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a closed screen alive.
     * onPreExecute and onPostExecute toggle the same spinner.
     */
    private class LoadTask(controller:CouponAct) : ApiTask<List<Coupon>>(controller.context,""){
        private val weakController = WeakReference<CouponAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if(weakController.get()!= null){
                val controller = weakController.get()!!
                controller.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): List<Coupon>? {
            return if(weakController.get()==null) null else ShopApi.instance.coupons()
        }

        override fun onPostExecute(t: List<Coupon>?) {
            super.onPostExecute(t)
            if(weakController.get()!= null){
                val controller = weakController.get()!!
                // The spinner is stopped before the error check, so it stops whether or not the
                // request failed.
                controller.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                if(!isError){
                    // setNewData replaces the whole list, so a reload drops any coupons the server
                    // no longer returns.
                    weakController.get()!!.adapter.setNewData(t)
                }
            }
        }
    }

    /**
     * Unlike LoadTask, it passes a progress message to ApiTask. It returns no data, so success is
     * judged only by isError.
     */
    private class CouponGetTask(controller:CouponAct,val couponID:Long) : ApiTask<Void>(controller.context,"正在领取优惠券……"){
        private val weakController = WeakReference<CouponAct>(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            if(weakController.get()!=null){
                ShopApi.instance.couponGet(couponID)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // The toast is skipped on error and when the activity has already been collected.
            if(weakController.get()!= null && !isError){
                val controller = weakController.get()!!
                Toast.makeText(controller.context,"领取成功！",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
