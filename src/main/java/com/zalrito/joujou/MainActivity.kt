/*
 * Hosts the five-tab main screen. A first-run user is sent to the guide and this activity closes.
 * Otherwise it builds the bottom tab bar, shows the first tab's fragment, and starts a version
 * check and a profile load. Tab fragments are created on first selection, kept in an array, and
 * switched by hiding and showing them so each keeps its state. Taps on the bar and JumpTab events
 * on the bus both change the tab, and the splash screen shows unless the starting intent sets
 * systemIn to false.
 */
package com.zalrito.joujou

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.models.AppVersion
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.JumpTab
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.AppApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.page.AgentAdFg
import com.zalrito.joujou.page.AgentDialogFg
import com.zalrito.joujou.page.AgentGoodsFg
import com.zalrito.joujou.page.BaseAct
import com.zalrito.joujou.page.CartFg
import com.zalrito.joujou.page.CategoryFg
import com.zalrito.joujou.page.GuideAct
import com.zalrito.joujou.page.MineFg
import com.zalrito.joujou.page.SplashAct
import com.zalrito.joujou.page.TabFg

import java.lang.ref.WeakReference

import me.majiajie.pagerbottomtabstrip.NavigationController
import me.majiajie.pagerbottomtabstrip.PageBottomTabLayout
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem
import me.majiajie.pagerbottomtabstrip.item.NormalItemView
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseAct() {
    companion object {
        val TAB_FIRST = 0
        var TAB_CATEGORY = 1
            private set
        var TAB_JOUJOU = 2
            private set
        var TAB_SHOP = 3
            private set
        var TAB_MINE = 4
            private set

        /**
         * Sets systemIn to false so onCreate skips the splash screen for starts from inside the
         * app.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra("systemIn", false)
            context.startActivity(intent)
        }
    }

    lateinit private var tabController: NavigationController
    private var mExitTime: Long = 0
    var context: Context = this
    private val TITLES = arrayOf("首页", "分类", "99开店", "购物车", "会员")
    /**
     * One slot per tab, indexed by the TAB_ constants, and null until that tab is first shown.
     */
    private val fragments = arrayOfNulls<Fragment>(5)
    /**
     * The index of the visible fragment, which showTargetFragment hides before it shows the next
     * one.
     */
    private var currentFragment = TAB_FIRST
    /**
     * Defaults to true, so an intent without the extra shows the splash.
     */
    private var systemIn = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tabs are built anew below, so a recreated screen does not restore its old fragments.
        super.onCreate(null)
        if (GuideAct.isFirstIn()) {
            GuideAct.launch(context)
            finish()
        } else {
            EventBus.getDefault().register(this)
            // Reads systemIn from the starting intent before the splash decision below.
            onNewIntent(intent)
            setContentView(R.layout.act_main)
            initFragment()
            initBottomBar()
            // Both tasks hold the activity only weakly and drop their results if it is gone by the
            // time they finish.
            LoadLatestVersionTask(this).execute()
            LoadProfileTask(this).execute()
            if(systemIn){
                SplashAct.launch(context)
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            systemIn = intent.getBooleanExtra("systemIn",true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJumpTabEvent(event: JumpTab) {
        // Needs initBottomBar to have run, because tabController is lateinit and throws if it is
        // read before assignment.
        tabController.setSelect(event.target)
    }

    private fun initFragment() {
        // The first tab is created eagerly so fragments[currentFragment] is already set when
        // showTargetFragment first hides it.
        fragments[TAB_FIRST] = TabFg()
        supportFragmentManager
                .beginTransaction()
                .add(R.id.content_main, fragments[TAB_FIRST]!!)
                .show(fragments[TAB_FIRST]!!)
                .commitAllowingStateLoss()
        currentFragment = TAB_FIRST
    }

    private fun initBottomBar() {
        tabController = findViewById<PageBottomTabLayout>(R.id.tab_layout).custom()
                .addItem(newItem(R.drawable.ic_bottom_home_dark, R.drawable.ic_bottom_home, TITLES[TAB_FIRST]))
                .addItem(newItem(R.drawable.ic_bottom_activity_dark, R.drawable.ic_bottom_activity, TITLES[TAB_CATEGORY]))
                .addItem(newItem(R.drawable.ic_bottom_joujou_drak, R.drawable.ic_bottom_joujou, TITLES[TAB_JOUJOU]))
                .addItem(newItem(R.drawable.ic_bottom_cart_dark, R.drawable.ic_bottom_cart, TITLES[TAB_SHOP]))
                .addItem(newItem(R.drawable.ic_bottom_mine_dark, R.drawable.ic_bottom_mine, TITLES[TAB_MINE]))
                .build()

        tabController.addTabItemSelectedListener(object : OnTabItemSelectedListener {
            override fun onSelected(index: Int, old: Int) {
                showTargetFragment(currentFragment, index)
            }

            // Does nothing, so tapping the selected tab again neither recreates nor reshows its
            // fragment.
            override fun onRepeat(index: Int) {
            }
        })
    }

    private fun newItem(drawable: Int, checkedDrawable: Int, text: String): BaseTabItem {
        val item = NormalItemView(this);
        item.initialize(drawable, checkedDrawable, text);
        // 0xFF28292C is too large for Int and so is a Long literal; toInt keeps the low 32 bits,
        // which gives a negative Int with alpha 0xFF.
        item.setTextDefaultColor(0xFF28292C.toInt())
        item.setTextCheckedColor(0xFFFFD300.toInt())
        return item
    }

    private fun showTargetFragment(current: Int, target: Int) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // For example, the first tap on TAB_SHOP (3) while on 0 creates CartFg, adds it, hides
        // TabFg and shows CartFg. Going back to 0 later only hides 3 and shows 0.
        if (fragments[target] == null) {
            fragments[target] = newFragmentInstance(target)
            fragmentTransaction.add(R.id.content_main, fragments[target]!!)
        }
        fragmentTransaction.hide(fragments[current]!!).show(fragments[target]!!).commitAllowingStateLoss()
        currentFragment = target

    }

    private fun newFragmentInstance(target: Int): Fragment {
        when (target) {
            TAB_FIRST -> return TabFg()
            TAB_CATEGORY -> return CategoryFg()
            TAB_JOUJOU -> {
                // This choice is made once, when the tab is first opened. The instance is then
                // cached in fragments, so a later profile change does not replace it.
                return if (UserProfile.read().isAgentPay) AgentGoodsFg() else AgentAdFg()
            }
            TAB_SHOP -> return CartFg()
            TAB_MINE -> return MineFg()
        }
        // Reached only for an index outside 0..4.
        return MineFg()
    }

    // Back must be pressed twice within two seconds to leave the app
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var dealt = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mExitTime starts at 0, so the first press always shows the toast. For example, a
            // press at 10000 ms stores 10000. A press at 11500 ms differs by 1500, which is not
            // over 2000, so it finishes; one at 12500 ms differs by 2500 and only shows the toast
            // again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                mExitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            // Back is consumed on both branches, so the default back handling never runs.
            dealt = true
        } else {
            dealt = super.onKeyDown(keyCode, event)
        }

        return dealt
    }

    private class LoadLatestVersionTask(controller: MainActivity) : ApiTask<AppVersion>(controller.context, "") {
        /**
         * Held weakly so a slow request does not keep a destroyed activity alive.
         */
        private val weakController = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): AppVersion? {
            // Skips the request if the activity is already gone.
            if (weakController.get() == null) return null
            return AppApi.instance.latestVersion()
        }

        override fun onPostExecute(t: AppVersion?) {
            super.onPostExecute(t)
            if (weakController.get() == null) return
            // Stops when ApiTask reports an error, so t is only read after a request that did not
            // fail.
            if (isError) return
            val controller = weakController.get()!!
            if (t!!.url.isNotEmpty() && (t.url.contains("http://") || t.url.contains("https://"))) {
                MaterialDialog.Builder(controller.context)
                        .title("提示")
                        .content("有新版本更新了：${t.versionLabel} build ${t.versionCode}\n更新内容：${t.changeLog}")
                        .positiveText("更新")
                        .onPositive { dialog, _ ->
                            controller.context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(t.url)))
                            // Because autoDismiss is off, a forced update keeps the dialog open
                            // after the browser opens. It is also not cancelable, so back or
                            // outside taps cannot close it; an optional update is dismissed here.
                            if (!t.isForce) dialog.dismiss()
                        }
                        .autoDismiss(false)
                        .cancelable(!t.isForce)
                        .show()
            }
        }
    }

    private class LoadProfileTask(controller: MainActivity) : ApiTask<Void>(controller.context, "") {

        private val weakController = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            if (weakController.get() == null) return null
            // The return value is ignored, and onPostExecute reads the profile through
            // UserProfile.read() instead.
            AccountApi.instance.myProfile()
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            if (weakController.get() == null) return
            if (isError) return
            // Shows the agent dialog when the stored profile is not agent-pay.
            if(!UserProfile.read().isAgentPay){
                val fm = weakController.get()!!.supportFragmentManager
                AgentDialogFg.show(fm)
            }
        }
    }

}
