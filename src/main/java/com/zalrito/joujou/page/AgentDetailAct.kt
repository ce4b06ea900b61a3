/*
 * Shows a paged list of per-person agent sale or income amounts for one month or one day, chosen
 * by the month, day, type and level extras. onCreate sets up the list, pull-to-refresh and the day
 * picker, then passes the launching intent through onNewIntent, which reads the extras, sets the
 * title and starts the first LoadTask. Each LoadTask checks the adapter's loading state to decide
 * whether it is a fresh load or the next page. It fetches daily or monthly rows in the background,
 * then replaces or appends them. Picking a day in month mode starts this screen again with month
 * empty and the chosen day set.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentIncomeDetail
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import com.zalrito.joujou.widget.GlideRoundTransform
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import kotlinx.android.synthetic.main.act_agent_detail.*
import java.lang.ref.WeakReference
import java.util.Calendar

class AgentDetailAct : BaseAct() {
    companion object {
        /**
         * The month is normalised by TimeHelper.parseToMonth and day is left empty, so onNewIntent
         * and doInBackground treat this as month mode.
         */
        fun launch(context: Context, month: String, type: String, level: String) {
            context.startActivity(Intent(context, AgentDetailAct::class.java)
                    .putExtra("month", TimeHelper.parseToMonth(month))
                    .putExtra("day", "")
                    .putExtra("type", type)
                    .putExtra("level", level))
        }
        /**
         * An empty month selects day mode everywhere it is read; day is the yyyy/MM/dd text built
         * in showDayPicker.
         */
        private fun launchByDay(context: Context, day: String, type: String, level: String) {
            context.startActivity(Intent(context, AgentDetailAct::class.java)
                    .putExtra("month", "")
                    .putExtra("day", day)
                    .putExtra("type", type)
                    .putExtra("level", level))
        }
    }
    private val context: Context = this
    private val adapter = AgentAdapter()
    private var month = ""
    private var day = ""
    private var type = AgentAct.TYPE_SALE
    private var level = AgentAct.LEVEL_SON

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_detail)
        showBackBtn()
        // This must come after setContentView, because it touches ll_date and the action bar
        // title; it also starts the first load.
        onNewIntent(intent)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        adapter.emptyView = layoutInflater.inflate(R.layout.layout_empty, recycler_view, false)
        adapter.setOnLoadMoreListener({
            // Load-more fires while adapter.isLoading is true, so onPreExecute computes the next
            // page from the row count instead of resetting.
            LoadTask(this, month, day, type, level).execute()
        }, recycler_view)

        // 下拉刷新
        swipe_refresh.setOnRefreshListener {
            // A refresh runs while the adapter is not loading more, so the task restarts at the
            // first page and replaces the rows.
            LoadTask(this, month, day, type, level).execute()
        }

        // show day picker
        text_day.setOnClickListener {
            showDayPicker()
        }
    }

    private fun showDayPicker() {
        // month is expected as yyyy/MM: the slash becomes a dash, and the first day of the month
        // at midnight with a +0800 offset is appended before parsing.
        val thisMonth = TimeHelper.parseToISODateTime(month.replace("/","-") + "-01T00:00:00.000+0800")
        val earliestDay = Calendar.getInstance()
        // monthOfYear is 1-based while Calendar months are 0-based, hence the -1.
        earliestDay.set(thisMonth.year, thisMonth.monthOfYear-1, 1)
        val latestDay = Calendar.getInstance()
        // withMaximumValue gives the month's last day, e.g. 30 or 31, so the picker cannot leave
        // this month.
        latestDay.set(thisMonth.year, thisMonth.monthOfYear-1, thisMonth.dayOfMonth().withMaximumValue().dayOfMonth)
        val datePickerDialog =  DatePickerDialog.newInstance(
                {
                    // Only the picked day is used, because min and max lock the year and month;
                    // month 3 and day 7 give ".../03/07".
                    _, _, _, day ->
                    val d = thisMonth.year.toString() +"/"+String.format("%02d", thisMonth.monthOfYear)+"/"+String.format("%02d", day)
                    launchByDay(context, d, type, level)
                },
                thisMonth.year, thisMonth.monthOfYear-1, 1)
        datePickerDialog.setMinDate(earliestDay)
        datePickerDialog.setMaxDate(latestDay)
        datePickerDialog.isCancelable = true
        datePickerDialog.setTitle("请选择某一天")
        datePickerDialog.dismissOnPause(true)
        datePickerDialog.showYearPickerFirst(false)
        datePickerDialog.isThemeDark = false
        datePickerDialog.show(fragmentManager, "")
    }

    @SuppressLint("SetTextI18n")
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            month = intent.getStringExtra("month")
            day = intent.getStringExtra("day")
            level = intent.getStringExtra("level")
            type = intent.getStringExtra("type")
            // An empty level or type closes the screen.
            if (level.isEmpty() || type.isEmpty()) {
                finish()
            }
            // Day mode hides the day-picker row, since a single day cannot be narrowed further.
            if (month.isEmpty()) {
                // 当前是按日显示
                ll_date.visibility = View.GONE
                supportActionBar?.title = day + " " + level + type + "天明细"
            } else {
                ll_date.visibility = View.VISIBLE
                supportActionBar?.title = month + " " + level + type+"月明细"
            }
            // Every new intent triggers a fresh first-page load with the new extras.
            LoadTask(this, month, day, type, level).execute()
        }
    }

    /**
     * The adapter is inner, so convert reads the activity's current type and level to choose one
     * of four amounts.
     */
    private inner class AgentAdapter : BaseQuickAdapter<AgentIncomeDetail, BaseViewHolder>(R.layout.row_agent_detail, null) {
        override fun convert(helper: BaseViewHolder, detail: AgentIncomeDetail) {
            // Sale type reads sale amounts, any other type reads income; son level reads the
            // father fields, any other level reads the grandpa fields.
            val money = if (type == AgentAct.TYPE_SALE) {
                if (level == AgentAct.LEVEL_SON) detail.fatherSale else detail.grandpaSale
            } else {
                if (level == AgentAct.LEVEL_SON) detail.fatherIncome else detail.grandpaIncome
            }
            helper.setText(R.id.text_title, detail.nickname)
                    .setText(R.id.text_content, String.format("%.2f", money))
            // The avatar shows default_avatar while loading and on failure.
            Glide.with(context)
                    .load(detail.avatar)
                    .error(R.drawable.default_avatar)
                    .placeholder(R.drawable.default_avatar)
                    .crossFade()
                    .transform(GlideRoundTransform(context, 40))
                    .into(helper.getView<ImageView>(R.id.img_avatar))
        }
    }




    /**
     * The task keeps only a weak reference to the activity, and each step goes through get().
     * Month, day, type and level are copied at construction, so later changes do not affect a
     * running request.
     */
    private class LoadTask(controller: AgentDetailAct, val month: String, val day: String, val type: String, val level: String) : ApiTask<List<AgentIncomeDetail>>(controller.context, "") {
        private val weakController = WeakReference<AgentDetailAct>(controller)
        private var page = Constant.DATA.PAGE_FIRST

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.let {
                // No load-more in progress means a refresh or a new intent, so the page resets,
                // the spinner shows, and load-more is re-enabled after an earlier loadMoreEnd.
                if (!it.adapter.isLoading) {
                    page = Constant.DATA.PAGE_FIRST
                    if (!it.swipe_refresh.isRefreshing) {
                        weakController.get()!!.swipe_refresh.isRefreshing = true
                    }
                    it.adapter.setEnableLoadMore(true)
                } else {
                    // The load-more footer counts as one item, so subtracting it leaves the row
                    // count. With a page size of 10 and 20 rows this gives page 2.
                    page = (it.adapter.itemCount - 1) / Constant.DATA.PAGE_SIZE
                }
            }
        }

        /**
         * An empty month picks the daily endpoint; the type and level strings become the two
         * boolean flags. The result is null once the activity is gone.
         */
        override fun doInBackground(): List<AgentIncomeDetail>? {
            weakController.get()?.let {
                return if (month.isEmpty()) {
                    AgentApi.getInstance().listIncomeDailyDetails(day, type == AgentAct.TYPE_SALE, level == AgentAct.LEVEL_SON, page)
                } else {
                    AgentApi.getInstance().listIncomeMonthDetails(month, type == AgentAct.TYPE_SALE, level == AgentAct.LEVEL_SON, page)
                }
            }
            return null
        }

        override fun onPostExecute(result: List<AgentIncomeDetail>?) {
            super.onPostExecute(result)
            weakController.get()?.let {
                // This skips the update when the synthetic view lookup yields no swipe_refresh.
                if (it.swipe_refresh != null) {
                    it.swipe_refresh.isRefreshing = false
                    if (isError()) {
                        // Marking the failure lets the load-more footer offer a retry.
                        it.adapter.loadMoreFail()
                    } else {
                        // Whether the adapter is loading more tells this task if it was a refresh,
                        // which replaces the rows, or a next page, which appends them.
                        if (!it.adapter.isLoading) {
                            it.adapter.setNewData(result)
                        } else {
                            it.adapter.addData(result!!)
                        }
                        // Only a non-empty multiple of the page size may have more rows. With size
                        // 10, 10 rows keep paging, while 7 or 0 rows end it.
                        if (result!!.size % Constant.DATA.PAGE_SIZE == 0 && result.isNotEmpty()) {
                            it.adapter.loadMoreComplete()
                        } else {
                            it.adapter.loadMoreEnd()
                        }
                    }
                }
            }
        }
    }
}
