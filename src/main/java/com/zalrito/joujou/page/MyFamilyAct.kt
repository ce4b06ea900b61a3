/*
 * Lists the user's family members from AccountApi.myFamily() and lets a parent remove a non-parent
 * member with a long press. The list loads in onCreate, on each pull-to-refresh and whenever
 * EventBus delivers a FamilyEvent; the activity is registered with EventBus from onCreate until
 * onDestroy. The load, delete and upgrade tasks each hold the activity weakly and skip their work
 * once it is gone. Each time the window gains focus, the stored profile is read, and a user
 * without a family is held by an uncancellable dialog until they upgrade or leave. The menu opens
 * the add-member page, and rows without a phone number link to the bind page.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.FamilyEvent
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.widget.GlideRoundTransform

import kotlinx.android.synthetic.main.act_my_family.*

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyFamilyAct : BaseAct() {

    private var adapter = FamilyAdapter()
    private var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_family)
        showBackBtn()
        // Registration here is paired with unregister in onDestroy, so onFamily receives events
        // only while the activity exists; EventBus throws if the same object is registered twice.
        EventBus.getDefault().register(this)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        // showDeleteDialog's return value becomes the long-click result, so a press on a parent's
        // row, or a press by a non-parent, is left unhandled.
        adapter.setOnItemLongClickListener { _, _, position ->
            showDeleteDialog(adapter.getItem(position)!!)
        }

        swipe_refresh.setOnRefreshListener {
            LoadTask(this@MyFamilyAct).execute()
        }
        LoadTask(this).execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery means the reload always starts on the main thread, whichever thread posted the
     * FamilyEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFamily(event: FamilyEvent) {
        LoadTask(this).execute()
    }

    private class LoadTask(controller: MyFamilyAct) : ApiTask<List<UserProfile>>(controller.context, "") {

        private val weakController = WeakReference<MyFamilyAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.run {
                // A pull has already turned the spinner on, so only loads started from onCreate or
                // by a FamilyEvent switch it on here.
                if (swipe_refresh != null && !swipe_refresh.isRefreshing)
                    swipe_refresh.isRefreshing = true
            }
        }

        override fun doInBackground(): List<UserProfile> {
            return if (weakController.get() == null)
                // When the activity is gone this returns an empty list instead of null and makes
                // no API call.
                ArrayList() else AccountApi.getInstance().myFamily()
        }

        override fun onPostExecute(members: List<UserProfile>?) {
            super.onPostExecute(members)
            weakController.get()?.run {
                swipe_refresh.isRefreshing = false
                // On error the previous members stay on screen; otherwise the whole list is
                // replaced.
                if (!isError)
                    adapter.setNewData(members)
            }
        }
    }

    /**
     * Deletes the member by userID; nothing here reloads the list, which refreshes only on a pull,
     * on a FamilyEvent or when the activity is created again.
     */
    private class DeleteTask(controller: MyFamilyAct, val memberID: Long) : ApiTask<Void>(controller.context, "正在删除成员...") {

        private val weakController = WeakReference<MyFamilyAct>(controller)

        override fun doInBackground(): Void? {
            weakController.get()?.run {
                AccountApi.getInstance().deleteMember(memberID)
            }
            return null
        }
    }

    // Only a parent may remove members, and never another parent.
    private fun showDeleteDialog(member: UserProfile): Boolean {
        if (UserProfile.isParent() && !member.isParent) {
            // Delete is on the negative button and the positive button only dismisses the dialog;
            // choosing delete starts a DeleteTask for this member.
            MaterialDialog.Builder(context)
                .title("提示")
                .content("确定要删除成员 ${member.nickname} ？")
                .positiveText("取消")
                .negativeText("删除")
                .negativeColorRes(R.color.text_secondary)
                .onNegative { _, _ ->
                    DeleteTask(this@MyFamilyAct, member.userID).execute()
                }
                .show()
            return true
        }
        return false
    }

    /**
     * Calls upgradeFamily() only while the activity still exists and reloads nothing itself.
     */
    private class UpgradeTask(controller: MyFamilyAct) :
        ApiTask<Void>(controller.context, "正在升级为家庭会员...") {
        private val weakActivity = WeakReference(controller)
        override fun doInBackground(): Void? {
            weakActivity.get()?.run {
                AccountApi.getInstance().upgradeFamily()
            }
            return null
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The profile is read on every focus change, but only a gain of focus asks again, as the
        // dialog itself takes the focus away.
        val user = UserProfile.read()
        // Users without a family must upgrade or leave the page.
        if (hasFocus && (user.familyMember <= 0 || user.parentID <= 0)) {
            // cancelable(false) stops the back key or an outside tap from closing the dialog.
            // After Upgrade it closes, focus returns, and the check runs again on a fresh read, so
            // the dialog reappears if the profile still lacks a family. For example, familyMember
            // 2 with parentID 0 still shows it, because either value at zero or below is enough.
            MaterialDialog.Builder(context)
                .title("提示")
                .content("点击升级按钮即可升级为家庭会员？\n注意：升级后将不可以加入其他家庭。")
                .cancelable(false)
                .positiveText("升级")
                .onPositive { _, _ -> UpgradeTask(this).execute() }
                .negativeText("返回")
                .negativeColorRes(R.color.text_secondary)
                .onNegative { _, _ ->
                    this.finish()
                }.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // home goes back and the add item opens MyFamilyAddAct; any other id returns false so the
        // framework can handle it.
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_family_add -> MyFamilyAddAct.launch(context)
            else -> return false
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_family, menu)
        return true
    }

    inner class FamilyAdapter : BaseQuickAdapter<UserProfile, BaseViewHolder>(R.layout.row_my_family, null) {

        override fun convert(helper: BaseViewHolder, member: UserProfile) {
            helper.setText(R.id.txt_nickname, member.nickname)
                .setText(R.id.txt_label, member.label)
            // INVISIBLE keeps the alert's space in the row, so rows line up the same way whether
            // or not a phone number is set; the alert shows only when mobileNumber is null or
            // empty.
            helper.getView<View>(R.id.txt_bind_alert).visibility =
                if (member.mobileNumber.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
            // The listener is set on every bind, even when the alert is hidden, because recycled
            // rows reuse this view for a different member.
            helper.getView<View>(R.id.txt_bind_alert).setOnClickListener {
                MyFamilyBindAct.launch(context, member.userID)
            }

            // default_avatar shows while the image loads, and GlideRoundTransform rounds the
            // avatar before it is drawn.
            Glide.with(mContext)
                .load(member.avatar)
                .crossFade()
                .transform(GlideRoundTransform(context, 60))
                .placeholder(R.drawable.default_avatar)
                .into(helper.getView<ImageView>(R.id.img_avatar))
        }
    }

    companion object {

        /**
         * Opens this page with an explicit intent that carries no extras; the family check runs
         * once its window gains focus.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MyFamilyAct::class.java)
            context.startActivity(intent)
        }
    }
}
