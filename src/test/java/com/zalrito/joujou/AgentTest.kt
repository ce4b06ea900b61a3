/*
 * Tests the agent screens against the stub server: team counts and income totals, child lists,
 * monthly and daily income, the payout account form, the invitation QR code and share sheet, and
 * what the agent tab shows to agents and to plain users. Mobile 13900000000 is signed in as a
 * seeded agent whose team totals 7. The other mobiles are fresh users whose server records some
 * tests change directly. Screens are opened from one another through next, which launches the
 * activity the app just started, so each step checks where a click leads.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.page.*
import com.zalrito.joujou.stubserver.Store
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.YearMonth

class AgentTest : AppTest() {
    private fun Activity.tv(id: Int) = findViewById<TextView>(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * until signals a timeout by throwing IllegalStateException from check. This turns that into
     * an assertion failure that lists both the expected texts and the texts shown.
     */
    private fun shows(a: Activity, vararg t: String) = try { until { texts(a).containsAll(t.toList()) } } catch (e: IllegalStateException) { throw AssertionError("${t.toList()} not in ${texts(a)}") }
    /**
     * Store order, as an array so it can be spread into shows.
     */
    private fun agentLabels() = store.agentGoods.map { store.goods[it]!!.label }.toTypedArray()

    @Test
    fun centreTeamMonthlyAndDailyIncomes() {
        login("13900000000")
        val act = open<AgentAct>()
        val month = YearMonth.from(Store.today())
        // Ten percent of the current month's sales of user IDs 2 to 4. The same rate gives 2266.00
        // × 0.1 = 226.60 below, and the second tier is paid at 5%: 1711.00 × 0.05 = 85.55.
        val cur = store.sales.filter { it.userID in 2L..4L && YearMonth.from(it.day) == month }.sumOf { it.amount.toDouble() } * 0.1
        until { act.tv(R.id.text_total_child).text == "7" }
        assertEquals(listOf("3", "4", "2266.00元", "226.60元", "1711.00元", "85.55元", "%.2f元".format(cur)),
                listOf(R.id.text_son, R.id.text_grandson, R.id.text_son_sale, R.id.text_son_income, R.id.text_grandson_sale,
                        R.id.text_grandson_income, R.id.text_current_son_income).map { act.tv(it).text.toString() })

        act.click(R.id.ll_son)
        // Mobiles are masked, with four middle digits replaced by asterisks.
        shows(next<AgentChildAct>(), "小王妈妈", "139****011", "糖糖爸", "阿月")
        act.click(R.id.ll_grandson)
        shows(next<AgentChildAct>(), "豆豆妈", "139****021", "贝贝")

        act.click(R.id.ll_son_income)
        val months = next<AgentMonthAct>()
        shows(months, "月份：%d/%02d".format(month.year, month.monthValue), "状态：待提现", "二级收入：%.2f".format(cur))
        rows(months)[0].findViewById<View>(R.id.layout_son).performClick()
        val detail = next<AgentDetailAct>()
        shows(detail, "小王妈妈", "19.80")
        detail.click(R.id.text_day); run()
        // The date picker is added with the empty tag, and run() above lets that transaction go
        // through.
        val dpd = detail.fragmentManager.findFragmentByTag("") as DatePickerDialog
        val today = Store.today()
        // The picker counts months from zero, hence monthValue - 1.
        dpd.onDayOfMonthSelected(today.year, today.monthValue - 1, today.dayOfMonth)
        dpd.view!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        val day = next<AgentDetailAct>()
        shows(day, "小王妈妈", "19.80")
        // The day view drops a child whose sale shows in the month view.
        assertFalse(texts(day).contains("糖糖爸"))
    }

    @Test
    fun payoutAccountSavedOnlyWhenComplete() {
        login("13850000050")
        // Marks the server user with isAgentPay before AgentAct opens, so the screen loads with
        // that flag set.
        val u = store.userByMobile("13850000050")!!.apply { isAgentPay = true }
        val act = open<AgentAct>()
        until { act.tv(R.id.text_total_child).text == "0" }
        act.click(R.id.btn_bank)
        val bank = next<AgentBankAct>()
        val spinner = bank.findViewById<Spinner>(R.id.spinner_bank)
        until { spinner.adapter.count == store.banks.size }
        spinner.setSelection(2)
        bank.tv(R.id.edit_bank_branch).text = "西湖支行"
        bank.click(R.id.btn_save)
        // A branch without a card number is refused before any save.
        assertEquals("请输入银行卡号", ShadowToast.getTextOfLatestToast())
        bank.tv(R.id.edit_bank_code).text = "6222000011112222"
        bank.tv(R.id.edit_bank_user).text = "张三"
        bank.click(R.id.btn_save)
        until { bank.isFinishing }
        // The spinner's index 2 is saved by its bank name. alipay stays empty when only a bank
        // account is given.
        assertEquals(listOf("中国银行", "西湖支行", "6222000011112222", "张三", ""), listOf(u.bankName, u.branchName, u.bankCode, u.bankUser, u.alipay))
    }

    @Test
    fun alipaySavedWithoutBankList() {
        login("13850000051")
        val banks = store.banks.toList()
        // With no banks on the server, the spinner stays empty. The finally block restores the
        // list for later tests.
        store.banks.clear()
        try {
            // The user extra pre-fills the form, so saving needs no input.
            val bank = open<AgentBankAct>(Intent(app, AgentBankAct::class.java).putExtra("user", AgentUser(bankUser = "张三", alipay = "zs@example.cn")))
            run()
            bank.click(R.id.btn_save)
            until { bank.isFinishing }
            assertEquals("zs@example.cn", store.userByMobile("13850000051")!!.alipay)
        } finally {
            store.banks.addAll(banks)
        }
    }

    @Test
    fun inviteQrCodeAndShareWithoutWeChat() {
        login("13900000000")
        val act = open<AgentAct>()
        until { act.tv(R.id.text_total_child).text == "7" }
        act.click(R.id.btn_invite)
        val share = next<AgentShareAct>()
        // The QR bitmap is set only after loading, so the share menu is used only once it is
        // there.
        until { (share.findViewById<ImageView>(R.id.img_qrcode).drawable as? BitmapDrawable)?.bitmap != null }
        shadowOf(share).clickMenuItem(R.id.menu_share)
        run()
        val fm = share.supportFragmentManager
        val sheet = fm.findFragmentByTag("shareDialog") as AgentShareFg
        sheet.view!!.findViewById<View>(R.id.ll_wechat_friend).performClick()
        run()
        // Tapping WeChat friend closes the sheet. The test expects no activity to start and the
        // share screen to stay open.
        assertNull(fm.findFragmentByTag("shareDialog"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(share.isFinishing)
    }

    @Test
    fun agentTabShowsAgentGoods() {
        login("13900000000")
        val m = main()
        // Gives any agentDialog time to appear. An agent must not get it.
        run(1000)
        assertNull(m.supportFragmentManager.findFragmentByTag("agentDialog"))
        (m.findViewById<ViewGroup>(R.id.tab_layout)).getChildAt(2).performClick()
        run()
        assertTrue(m.supportFragmentManager.fragments.any { it is AgentGoodsFg })
        shows(m, *agentLabels())
    }

    @Test
    fun plainUserGetsAdsDialogAndNoAgentData() {
        login("13850000060")
        val m = main()
        var fg: AgentDialogFg? = null
        until { fg = m.supportFragmentManager.findFragmentByTag("agentDialog") as AgentDialogFg?; fg?.view != null }
        // Reads the window's layout params from its root parent through reflection, to check that
        // the dialog fills the screen in both directions.
        val attrs = ReflectionHelpers.getField<WindowManager.LayoutParams>(fg!!.dialog.window!!.decorView.parent, "mWindowAttributes")
        assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), listOf(attrs.width, attrs.height))
        fg!!.view!!.findViewById<View>(R.id.img_post).performClick()
        val ad = next<AgentAdAct>()
        run()
        assertTrue(ad.supportFragmentManager.fragments.any { it is AgentAdFg })
        ad.findViewById<View>(R.id.img_bottom).performClick()
        shows(next<GoodsListAct>(), *agentLabels())
        (m.findViewById<ViewGroup>(R.id.tab_layout)).getChildAt(2).performClick()
        run()
        // For a plain user the agent tab shows the ad fragment, not the agent goods.
        assertTrue(m.supportFragmentManager.fragments.any { it is AgentAdFg })

        val act = open<AgentAct>()
        // A plain user opening AgentAct gets an invitation dialog. Its positive button opens the
        // ad screen and finishes AgentAct.
        until { dialog() is MaterialDialog && "立即加入“99开店”，开启创业之旅！" in texts(dialog()!!.window!!.decorView) }
        (dialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        next<AgentAdAct>()
        assertTrue(act.isFinishing)
    }

    @Test
    fun adScreenRecreatedOrLeftQuickly() {
        val ad = Robolectric.buildActivity(AgentAdAct::class.java).setup().recreate()
        // Recreating must not add a second AgentAdFg next to the restored one.
        assertEquals(1, ad.get().supportFragmentManager.fragments.count { it is AgentAdFg })
        ad.pause().stop().destroy()
        // The test passes when tearing the screen down throws nothing on the looper.
        run()
    }
}
