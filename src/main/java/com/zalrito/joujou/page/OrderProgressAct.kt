/*
 * Shows the progress entries of an order as a list, with the newest entry highlighted. The caller
 * passes the entries to launch, which stores them in the Intent under "progresses". onCreate sends
 * its own intent through onNewIntent, and onNewIntent hands the list to the adapter. The
 * RecyclerView then draws each entry through convert.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.OrderProgress
import com.zalrito.joujou.utils.TimeHelper

import kotlinx.android.synthetic.main.act_order_progress.*

class OrderProgressAct : BaseAct() {

    private val context: Context = this
    // Created with the activity, so onNewIntent can fill it in onCreate before the RecyclerView is
    // given this adapter.
    private val adapter = OrderProgressAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_order_progress)

        showBackBtn()
        // Loads the launch intent's list. A later intent delivered to this instance replaces the
        // whole list.
        onNewIntent(intent)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            adapter.setNewData(intent.extras.getParcelableArrayList<OrderProgress>("progresses"))
        }
    }

    companion object {
        fun launch(context: Context, progresses: ArrayList<OrderProgress>) {
            val intent = Intent(context, OrderProgressAct::class.java)
            intent.putParcelableArrayListExtra("progresses", progresses)
            context.startActivity(intent)
        }
    }

    private inner class OrderProgressAdapter : BaseQuickAdapter<OrderProgress, BaseViewHolder>(R.layout.row_order_progress, null) {

        override fun convert(helper: BaseViewHolder, progress: OrderProgress) {
            // Linkify makes any links found in the label text clickable.
            helper.setText(R.id.text_label, progress.label)
                    .setText(R.id.text_time, TimeHelper.parseToISODateTimeStr(progress.createTime))
                    .linkify(R.id.text_label)

            // The newest progress entry is highlighted
            if (helper.adapterPosition == 0) {
                // Both branches set the colors because rows are recycled. A row that was once at
                // position 0 would otherwise keep its green text at another position.
                helper.getView<TextView>(R.id.text_label).setTextColor(ContextCompat.getColor(context, R.color.green_default))
                helper.getView<TextView>(R.id.text_time).setTextColor(ContextCompat.getColor(context, R.color.green_default))
            } else {
                helper.getView<TextView>(R.id.text_label).setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                helper.getView<TextView>(R.id.text_time).setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            }
        }
    }
}
