/*
 * Shows a partner centre screen. It loads an AgentUser through AgentApi in a background ApiTask,
 * then either sends an unpaid or missing user to AgentAdAct or fills in team counts, income and
 * sales figures with navigation listeners. A load starts on creation, on pull-to-refresh, and on
 * each AgentEvent received between EventBus registration in onCreate and unregistration in
 * onDestroy. LoadTask holds the activity only through a WeakReference, so its background call and
 * result handling are skipped once the activity is gone. A service line is shown with its number
 * in red, and tapping it asks for CALL_PHONE before dialling.
 */
package com.zalrito.joujou.page

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.models.event.AgentEvent
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener
import kotlinx.android.synthetic.main.act_agent.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import java.lang.ref.WeakReference

class AgentAct : BaseAct() {
    /**
     * Holds the activity itself so that code inside anonymous listener objects, where this means
     * the listener, can still pass the activity as a Context.
     */
    private val context: Context = this

    /**
     * These strings are passed as arguments to the AgentDetailAct, AgentMonthAct and AgentChildAct
     * launch methods.
     */
    companion object {
        val TYPE_SALE = "业绩"
        val TYPE_INCOME = "收入"
        val LEVEL_SON = "二级"
        val LEVEL_GRANDSON = "三级"

        fun launch(context: Context) {
            context.startActivity(Intent(context, AgentAct::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent)
        EventBus.getDefault().register(this)
        showBackBtn()

        // Every refresh, every AgentEvent and first creation start a separate LoadTask; each
        // result re-runs fillData, which rebinds all listeners.
        swipe_refresh.setOnRefreshListener { LoadTask(this).execute() }
        LoadTask(this).execute()
        // 客服热线，号码部分标红
        val spannable = SpannableString("99开店客服热线：0123-4567890")
        // The prefix before the number is 9 characters long, so 9 until 21 (end exclusive) covers
        // the 12 characters of the number. Changing either part of the text means changing these
        // indices. EXCLUSIVE_EXCLUSIVE stops the colour from spreading to text inserted at either
        // edge.
        spannable.setSpan(ForegroundColorSpan(Color.RED), 9, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text_call.text = spannable
        // 点击呼号
        text_call.setOnClickListener {
            // Request code 300 tags this request, and both callbacks act only when they receive
            // that code.
            AndPermission.with(this)
                    .requestCode(300)
                    .permission(Manifest.permission.CALL_PHONE)
                    .rationale(object : RationaleListener {
                        override fun showRequestPermissionRationale(requestCode: Int, rationale: Rationale) {
                            AndPermission.rationaleDialog(context, rationale).show()
                        }
                    })
                    .callback(object : PermissionListener {
                        // Lint cannot see that this callback runs only after the permission
                        // request succeeds, so it would otherwise flag the ACTION_CALL start.
                        @SuppressLint("MissingPermission")
                        override fun onSucceed(requestCode: Int, grantedPermissions: List<String>) {
                            if (requestCode == 300)
                                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:01234567890")))
                        }

                        override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
                            if (requestCode == 300)
                                MaterialDialog.Builder(context)
                                        .title("提示")
                                        .content("您已拒绝程序自动拨打电话，也可以自行输入客服号码咨询。")
                                        .positiveText("我知道了")
                                        .show()
                        }
                    })
                    .start()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate. Without it, the default bus keeps a reference
        // to the destroyed activity and keeps delivering events to it.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /***** EventBus *****/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAgentEvent(event: AgentEvent) {
        // Runs on the main thread because of ThreadMode.MAIN. Each event starts a new task and
        // does not cancel one that is already running.
        LoadTask(this).execute()
    }

    /***** Method *****/
    private fun showNotAgentUserDialog() {
        // Not cancelable, and both buttons finish this screen, so the user cannot stay on an empty
        // centre.
        MaterialDialog.Builder(context)
                .title("提示")
                .content("您还不是99开店合伙人，无法享受合伙人权益，点击查看合伙人权益")
                .positiveText("查看")
                .negativeText("返回")
                .onPositive { _, _ ->
                    AgentAdAct.launch(context)
                    finish()
                }
                .onNegative { _, _ -> finish() }
                .cancelable(false)
                .show()
    }

    @SuppressLint("SetTextI18n")
    private fun fillData(user: AgentUser) {
        // Unpaid users get only the dialog, and none of the views below are bound. Both choices
        // close this screen.
        if (!user.isPay) {
            MaterialDialog.Builder(context)
                    .title("提示")
                    .content("立即加入“99开店”，开启创业之旅！")
                    .positiveText("加入")
                    .negativeText("返回")
                    .onPositive { _, _ ->
                        AgentAdAct.launch(context)
                        finish()
                    }
                    .onNegative { _, _ -> finish() }
                    .cancelable(false)
                    .show()
        } else {
            // 推荐好友
            btn_invite.setOnClickListener { AgentShareAct.launch(context, user) }
            btn_bank.setOnClickListener { AgentBankAct.launch(context, user) }

            // 我的团队
            text_total_child.text = "" + (user.sonCount + user.grandsonCount)
            text_son.text = "" + user.sonCount
            text_grandson.text = "" + user.grandsonCount
            ll_son.setOnClickListener { AgentChildAct.launch(context, LEVEL_SON) }
            ll_grandson.setOnClickListener { AgentChildAct.launch(context, LEVEL_GRANDSON) }

            // 收益
            text_current_son_income.text = String.format("%.2f元", user.currentSonIncome)
            text_current_grandson_income.text = String.format("%.2f元", user.currentGrandsonIncome)
            text_son_income.text = String.format("%.2f元", user.sonIncome)
            text_grandson_income.text = String.format("%.2f元", user.grandsonIncome)

            // 业绩
            text_current_son_sale.text = String.format("%.2f元", user.currentSonSale)
            text_current_grandson_sale.text = String.format("%.2f元", user.currentGrandsonSale)
            text_son_sale.text = String.format("%.2f元", user.sonSale)
            text_grandson_sale.text = String.format("%.2f元", user.grandsonSale)

            // Joda's ISO-8601 timestamp for now is taken once per fillData call. The detail
            // listeners therefore pass the time of the latest load, not the time of the click.
            val currentMonth = DateTime().toString()
            ll_current_son_income.setOnClickListener { AgentDetailAct.launch(context, currentMonth, TYPE_INCOME, LEVEL_SON) }
            ll_current_grandson_income.setOnClickListener {
                AgentDetailAct.launch(context, currentMonth, TYPE_INCOME, LEVEL_GRANDSON)
            }
            ll_son_income.setOnClickListener { AgentMonthAct.launch(context, TYPE_INCOME) }
            ll_grandson_income.setOnClickListener { AgentMonthAct.launch(context, TYPE_INCOME) }
            ll_current_son_sale.setOnClickListener { AgentDetailAct.launch(context, currentMonth, TYPE_SALE, LEVEL_SON) }
            ll_current_grandson_sale.setOnClickListener {
                AgentDetailAct.launch(context, currentMonth, TYPE_SALE, LEVEL_GRANDSON)
            }
            ll_son_sale.setOnClickListener { AgentMonthAct.launch(context, TYPE_SALE) }
            ll_grandson_sale.setOnClickListener { AgentMonthAct.launch(context, TYPE_SALE) }
        }
    }

    /***** Class *****/
    private class LoadTask constructor(controller: AgentAct) : ApiTask<AgentUser>(controller.context, "") {
        /**
         * The weak reference keeps a pending task from holding a finished activity in memory.
         */
        private val weakController: WeakReference<AgentAct> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            val controller = weakController.get()
            if (controller != null) {
                if (controller.swipe_refresh != null)
                    // Switches the indicator on only if it is not already showing. A load started
                    // by the swipe gesture is already showing it.
                    if (!controller.swipe_refresh.isRefreshing)
                        controller.swipe_refresh.isRefreshing = true
            }
        }

        @Throws(ApiException::class)
        override fun doInBackground(): AgentUser? = weakController.get()?.let { AgentApi.getInstance().center() }

        override fun onPostExecute(result: AgentUser?) {
            val controller = weakController.get()
            if (controller != null) {
                // Cleared before branching, so the spinner stops on both the error path and the
                // success path.
                controller.swipe_refresh.isRefreshing = false
                // When isError is set, the user is offered the partner benefits screen instead of
                // the data.
                if (isError)
                // 没有查询到用户信息
                    controller.showNotAgentUserDialog()
                else
                    controller.fillData(result!!)
            }
        }
    }
}
