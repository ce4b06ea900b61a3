/*
 * Lists the agent's monthly records for the sales or income type named in the intent, and opens a
 * detail screen for a month's second- or third-level figures. onCreate sets up the list and
 * refresh, and it passes the launch intent to onNewIntent, which reads the type, sets the title
 * and starts a LoadTask; a pull also starts one. The task shows the spinner, fetches the incomes
 * from AgentApi, then stops the spinner and replaces the rows unless the task reports an error.
 * The adapter reads the activity's type at bind time, so rows follow the type that was last set.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentIncome
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import kotlinx.android.synthetic.main.act_agent_month.*

import java.lang.ref.WeakReference

class AgentMonthAct : BaseAct() {
    /**
     * Holds the activity itself; it is passed to ApiTask and to the launch calls in rows.
     */
    val context: Context = this

    private val adapter = AgentAdapter()

    /**
     * Stays TYPE_SALE until an intent supplies a type; the adapter compares against it to pick
     * which amounts to show.
     */
    var type = AgentAct.TYPE_SALE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_month)
        showBackBtn()
        // The starting intent goes through the same path as later intents, so the type, title and
        // first load are all set in one place.
        onNewIntent(intent)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty, recycler_view, false))
        swipe_refresh.setOnRefreshListener {
            LoadTask(this@AgentMonthAct).execute()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        type = intent.getStringExtra("type")
        // An empty type finishes the activity, but the rest of this call still runs.
        if (type.isEmpty()) finish()
        supportActionBar?.title = "月度" + type
        LoadTask(this@AgentMonthAct).execute()
    }

    inner class AgentAdapter : BaseQuickAdapter<AgentIncome, BaseViewHolder>(R.layout.row_agent_month, null) {

        override fun convert(helper: BaseViewHolder, income: AgentIncome) {
            // Shows sales or income amounts depending on the selected type
            helper.setText(R.id.text_month, "月份：${TimeHelper.parseToMonth(income.month)}")
                    .setText(R.id.text_state, "状态：${if (income.isPay) "已提现" else "待提现"}")
                    .setText(R.id.text_son, "二级${type}：%.2f".format(if (type == AgentAct.TYPE_SALE)
                        income.sonSale else income.sonIncome))
                    .setText(R.id.text_grandson, "三级${type}：%.2f".format(if (type == AgentAct.TYPE_SALE)
                        income.grandsonSale else income.grandsonIncome))
            // Listeners are set again on every bind, so a recycled row opens the month of the
            // record now bound to it.
            helper.getView<View>(R.id.layout_son).setOnClickListener {
                AgentDetailAct.launch(context, income.month, type, AgentAct.LEVEL_SON)
            }
            helper.getView<View>(R.id.layout_grandson).setOnClickListener {
                AgentDetailAct.launch(context, income.month, type, AgentAct.LEVEL_GRANDSON)
            }
        }
    }

    // Holds the activity weakly so a running request doesn't keep it alive
    private class LoadTask(controller: AgentMonthAct) : ApiTask<List<AgentIncome>>(controller.context, "") {
        private val weakController = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.let {
                // Checks that the layout holds the refresh view before it is touched through the
                // synthetic property.
                if (it.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null
                        && !it.swipe_refresh.isRefreshing) it.swipe_refresh.isRefreshing = true
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): List<AgentIncome>? =
                if (weakController.get() == null) null else AgentApi.instance.listIncomes()

        override fun onPostExecute(t: List<AgentIncome>?) {
            super.onPostExecute(t)
            weakController.get()?.let {
                it.swipe_refresh.isRefreshing = false
                // On error the previous rows stay in place.
                if (!isError) it.adapter.setNewData(t)
            }
        }
    }

    companion object {
        /**
         * The extra is stored under "type", the key that onNewIntent reads back.
         */
        fun launch(context: Context, type: String) {
            val intent = Intent(context, AgentMonthAct::class.java)
                    .putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
