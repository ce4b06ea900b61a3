/*
 * Lets the user pick one coupon from a list supplied by the caller and returns it as the activity
 * result. launchForResult packs the coupons as a parcelable list under "coupons". onCreate loads
 * them through onNewIntent, and CouponAdapter renders each row. Tapping a row sets RESULT_OK with
 * that Coupon under KEY_COUPON_DATA and finishes; backing out leaves the default cancelled result.
 */
package com.zalrito.joujou.page

import android.app.Activity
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
import com.zalrito.joujou.utils.TimeHelper

import kotlinx.android.synthetic.main.act_order_coupon.*

class OrderCouponAct : BaseAct() {
    private val context: Context = this

    private val adapterCoupon = CouponAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_order_coupon)
        showBackBtn()

        // The launch intent is loaded by the same code that handles a later intent; adapterCoupon
        // already exists as a field at this point.
        onNewIntent(intent)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapterCoupon
        adapterCoupon.setOnItemClickListener { adapter, view, position ->
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_COUPON_DATA, adapterCoupon.getItem(position)))
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // setNewData replaces the whole list instead of appending to it.
            adapterCoupon.setNewData(intent.extras!!.getParcelableArrayList("coupons"))
        }
    }


    private inner class CouponAdapter : BaseQuickAdapter<Coupon, BaseViewHolder>(R.layout.row_coupon, null) {
        override fun convert(helper: BaseViewHolder, item: Coupon) {
            // Each row shows the label, a validity line joining the start and end times formatted
            // by TimeHelper, and the coupon image.
            helper.setText(R.id.text_title, item.label)
                    .setText(R.id.text_time, "有效期：" + TimeHelper.parseToISODateTimeStr(item.onUseTime) + " - " + TimeHelper.parseToISODateTimeStr(item.offUseTime))
            Glide.with(mContext).load(item.zoomImg).crossFade().into(helper.getView<ImageView>(R.id.img_coupon))
        }
    }

    companion object {
        /**
         * Callers read the chosen Coupon from the result Intent under this key.
         */
        val KEY_COUPON_DATA = "coupon"
        fun launchForResult(activity: Activity, coupons: ArrayList<Coupon>, requestCode: Int) {
            val intent = Intent(activity, OrderCouponAct::class.java)
            intent.putParcelableArrayListExtra("coupons", coupons)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
