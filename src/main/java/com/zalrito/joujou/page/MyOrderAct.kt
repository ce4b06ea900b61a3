/*
 * Shows the orders returned by OrderApi in a paged list with pull-to-refresh and load-more.
 * onCreate wires the adapter, row clicks and both listeners, and every first open, refresh or
 * scroll to the end starts a fresh LoadTask. The task uses the adapter's loading flag to choose
 * between reloading from the first page and appending the next page. It then replaces or appends
 * the rows and tells the adapter whether more pages may follow.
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
import com.zalrito.joujou.models.Order
import com.zalrito.joujou.net.OrderApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import java.lang.ref.WeakReference

class MyOrderAct : BaseAct() {
    private var context: Context = this
    private val adapter = OrderAdapter()

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, MyOrderAct::class.java)
            context.startActivity(intent)
        }

        // Checks run in a fixed order: order state first, then pay state, then delivery state, and
        // the first match wins. If nothing matches, the default completed label is returned, so a
        // completed order whose pay state is still wait-pay shows as completed.
        fun orderState(orderState: String, payState: String, deliveryState: String): String {
            var state = "已完成"
            if (orderState == Constant.KEY.STATE_COMPLETED) {
                state = "已完成"
            } else if (orderState == Constant.KEY.STATE_DELETED) {
                state = "已删除"
            } else if (payState == Constant.KEY.PAY_WAIT_PAY) {
                state = "等待支付"
            } else if (payState == Constant.KEY.PAY_CANCEL) {
                state = "已取消"
            } else if (payState == Constant.KEY.PAY_REFUNDING) {
                state = "退款中"
            } else if (deliveryState == Constant.KEY.DELIVER_WAIT_SEND) {
                state = "等待发货"
            } else if (deliveryState == Constant.KEY.DELIVER_IS_SEND) {
                state = "已发货"
            }
            return state
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_order)
        showBackBtn()

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty_order, findViewById<RecyclerView>(R.id.recycler_view),false))
        adapter.setOnItemClickListener { _, _, position ->
            val order = adapter.getItem(position)
            // Only orders in the normal state that still await payment open the pay screen. Every
            // other order, including a deleted one left in wait-pay, opens the detail screen.
            if (order!!.orderState == Constant.KEY.STATE_NORMAL
                    && order.payState == Constant.KEY.PAY_WAIT_PAY) {
                OrderPayAct.launch(context, order.orderID)
            } else {
                OrderDetailAct.launch(context, order.orderID)
            }
        }
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // Each trigger builds a new task, so the page number is computed again inside that
            // task and is never shared between runs.
            LoadTask(this).execute()
        }, findViewById<RecyclerView>(R.id.recycler_view))

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            LoadTask(this).execute()
        }
        LoadTask(this).execute()
    }

    private inner class OrderAdapter : BaseQuickAdapter<Order, BaseViewHolder>(R.layout.row_my_order, null) {
        override fun convert(helper: BaseViewHolder, order: Order) {
            // The first item supplies the label, spec and image, while the count adds up
            // quantities across all items. For example, item counts of 2 and 3 show as 共计（5）.
            val item = order.items[0]
            var count = 0
            for (i in order.items) count += i.count

            helper.setText(R.id.text_order_id, "订单编号：${order.orderID}")
                    .setText(R.id.text_order_state, orderState(order.orderState, order.payState, order.shipState))
                    .setText(R.id.text_label,  item.label)
                    .setText(R.id.text_spec, item.specLabel)
                    .setText(R.id.text_total_pay, "共计（%d）：￥%.2f".format(count, order.totalPay))
            Glide.with(context).load(item.zoomImg).centerCrop()
                    .into(helper.getView<ImageView>(R.id.image))

        }
    }

    private class LoadTask(controller: MyOrderAct) : ApiTask<List<Order>>(controller.context, "") {
        private val weakController: WeakReference<MyOrderAct> = WeakReference(controller)
        /**
         * This starting value is always overwritten in onPreExecute before the background fetch
         * runs.
         */
        private var page = Constant.DATA.PAGE_FIRST
        override fun onPreExecute() {
            super.onPreExecute()
            if (weakController.get() == null) return
            val controller = weakController.get()!!
            // When the adapter is not loading more, this run is the first load or a
            // pull-to-refresh. It resets to the first page, shows the spinner and turns load-more
            // back on, since a previous loadMoreEnd may have switched it off.
            if (!controller.adapter.isLoading) {
                page = Constant.DATA.PAGE_FIRST
                if (!controller.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                    weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
                }
                controller.adapter.setEnableLoadMore(true)
            } else {
                // The next page comes from the rows already shown, minus one for the load-more row
                // the adapter counts. With a page size of 10 and 20 orders shown, itemCount is 21,
                // so the page is (21-1)/10 = 2.
                page = (controller.adapter.itemCount - 1) / Constant.DATA.PAGE_SIZE
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): List<Order>? {
            // If the activity is gone, the fetch is skipped and returns null, and onPostExecute
            // then returns early as well.
            if (weakController.get() == null) return null
            return OrderApi.getInstance().orders(page)
        }

        override fun onPostExecute(t: List<Order>?) {
            super.onPostExecute(t)
            if (weakController.get() == null) return
            if (weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) == null) {
                return
            }
            val controller = weakController.get()!!
            controller.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            // On failure the load-more footer switches to its failed state, and the existing rows
            // stay as they were.
            if (isError) {
                controller.adapter.loadMoreFail()
            } else {
                if (controller.adapter.isLoading) {
                    controller.adapter.addData(t!!)
                } else {
                    controller.adapter.setNewData(t)
                }
                // A full, non-empty page means more orders may exist, so load-more stays active.
                // With a page size of 10, a result of 10 keeps paging, while 7 or 0 ends it.
                if (t!!.size % Constant.DATA.PAGE_SIZE == 0 && t.isNotEmpty()) {
                    controller.adapter.loadMoreComplete()
                } else {
                    controller.adapter.loadMoreEnd()
                }
            }
        }
    }
}
