/*
 * Settings screen that shows the app version and the image cache size, and offers cache clearing,
 * an about page and logout. Cache clearing and logout each need confirmation in a dialog first.
 * The cache size arrives through a CacheHelper listener, and logout is handed to AccountService
 * before the login screen opens.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.service.AccountService
import com.zalrito.joujou.utils.CacheHelper
import kotlinx.android.synthetic.main.act_settings.*

class SettingsAct : BaseAct() {

    private val context = this

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings)
        showBackBtn()
        ll_cache.setOnClickListener {
            clearCache()
        }
        text_about.setOnClickListener {
            AboutAct.launch(context)
        }
        btn_logout.setOnClickListener {
            logout()
        }
        text_version.text = "当前版本 ${getVersionName()}"
        // The size comes back through the listener callback rather than as a return value, and the
        // label is set when it arrives.
        CacheHelper.getGlideCacheSize(context, object : CacheHelper.CacheSizeListener() {
            override fun onCache(size: String) {
                text_cache.text = size
            }
        })
    }

    private fun getVersionName(): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    @SuppressLint("SetTextI18n")
    private fun clearCache() {
        MaterialDialog.Builder(context)
                .title("提示")
                .content("缓存可以让您浏览更加流畅，您确定要清除缓存吗？")
                .positiveText("清除").negativeText("取消")
                .onPositive { _, _ ->
                    CacheHelper.clear(applicationContext)
                    // After clearing, the label is set to a fixed zero value instead of measuring
                    // the cache again.
                    text_cache.text = "0.00M"
                }.show()
    }

    private fun logout() {
        // The buttons are swapped: the positive button only cancels, and logging out sits on the
        // grey negative button.
        MaterialDialog.Builder(context)
                .title("提示")
                .content("确定要退出登录吗？\n退出登录后，将无法继续享受会员权益。")
                .positiveText("取消").negativeText("退出登录")
                .negativeColorRes(R.color.text_secondary)
                .onNegative { _, _ ->
                    val intent = Intent(context, AccountService::class.java)
                    // AccountService receives the logout as an intent action, and then the login
                    // screen opens through its single-task entry point.
                    intent.action = Constant.INTENT_ACTION.LOGOUT
                    context.startService(intent)
                    LoginAct.launchBySingleTask(context)
                }.show()
    }

    companion object {

        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingsAct::class.java))
        }
    }
}
