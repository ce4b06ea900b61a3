/*
 * Lists the items of one order, which arrive as a parcelable list extra, with one row each through
 * a BaseQuickAdapter. launch stores the list under "items", onNewIntent reads it into the adapter,
 * and convert fills each row with text and an image.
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
import com.zalrito.joujou.models.OrderItem

import java.util.ArrayList

import kotlinx.android.synthetic.main.act_order_item.*

/**
 * 订单商品列表
 */
class OrderItemAct : BaseAct() {
    companion object {

        fun launch(context: Context, items: ArrayList<OrderItem>) {
            val intent = Intent(context, OrderItemAct::class.java)
            intent.putParcelableArrayListExtra("items", items)
            context.startActivity(intent)
        }
    }

    private val context: Context = this

    private val adapterItem = OrderItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_order_item)
        showBackBtn()

        // The data goes into the adapter before the adapter is attached to the RecyclerView below.
        onNewIntent(intent)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapterItem
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run {
            // setNewData replaces whatever list the adapter held before.
            adapterItem.setNewData(intent.extras.getParcelableArrayList<OrderItem>("items"))
        }
    }

    // The adapter starts with no data until onNewIntent supplies the list.
    private inner class OrderItemAdapter : BaseQuickAdapter<OrderItem, BaseViewHolder>(
        R.layout.row_order_goods_item, null
    ) {
        override fun convert(helper: BaseViewHolder, item: OrderItem) {
            helper.setText(R.id.text_label, item.label)
                .setText(R.id.text_sub_label, item.specLabel)
                .setText(R.id.text_price, String.format("￥%.2f × %d", item.payPrice, item.count))

            Glide.with(mContext).load(item.zoomImg).crossFade().into(helper.getView<ImageView>(R.id.img_goods))
        }
    }
}
