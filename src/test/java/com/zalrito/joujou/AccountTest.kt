/*
 * Drives the sign-in, baby-status, "me" tab, settings, logout, update-prompt, article and ticket
 * screens end to end under Robolectric, with the stub shop server that AppTest starts once for all
 * tests. Each test types into and clicks real views, then waits with until or run for the server's
 * answers to reach the main looper. Reads of server state lock store, the same monitor that slow()
 * holds to keep the server's answers back. Tests that change shared server data put it back in a
 * finally block, because the next test sees the same store.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.thefinestartist.finestwebview.FinestWebViewActivity
import com.zalrito.joujou.models.TokenKeeper
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.page.*
import com.zalrito.joujou.service.AccountService
import me.majiajie.pagerbottomtabstrip.PageBottomTabLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

class AccountTest : AppTest() {

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Null when the server has no user with mobile m; callers that expect one use !!.
     */
    private fun user(m: String) = synchronized(store) { store.userByMobile(m) }
    private fun md(text: String): MaterialDialog {
        var d: MaterialDialog? = null
        // Polls until a showing MaterialDialog's content contains text, and takes the newest such
        // dialog, so an older dialog with the same text that is still showing is passed over.
        until { d = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().lastOrNull { it.isShowing && "${it.contentView?.text}".contains(text) }; d != null }
        return d!!
    }

    /** LoginAct as the app opens it (launchBySingleTask), with a code sent to [m] and typed in. */
    private fun loginScreen(m: String): LoginAct {
        // isClearTask is the extra that logout puts on its LoginAct intent (see the logout test).
        val a = open<LoginAct>(Intent(app, LoginAct::class.java).putExtra("isClearTask", true))
        type(a, R.id.edit_mobile, m)
        click(a, R.id.btn_code)
        var code: String? = null
        // The server records the code only once the send request from btn_code reaches it, so this
        // waits instead of reading the map at once.
        until { code = synchronized(store) { store.smsCodes[m] }; code != null }
        type(a, R.id.edit_code, code!!)
        return a
    }

    @Test
    fun smsLoginAsksBabyStatusOnlyUntilSaved() {
        val m = "13810000000"
        var a = open<LoginAct>(Intent(app, LoginAct::class.java).putExtra("isClearTask", true))
        // Ten digits, one short of a mobile number, so the screen rejects it with a toast before
        // any request is made.
        type(a, R.id.edit_mobile, "1381000000")
        click(a, R.id.btn_code)
        assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast())
        // Gives any wrongly sent request time to land, so that the null check below means no code
        // was sent.
        run()
        assertNull(synchronized(store) { store.smsCodes["1381000000"] })

        a = loginScreen(m)
        // Five digits do not pass the code check, so no login request is made and the session
        // stays invalid.
        type(a, R.id.edit_code, "12345")
        click(a, R.id.btn_login)
        assertEquals("请输入有效的验证码", ShadowToast.getTextOfLatestToast())
        assertFalse(TokenKeeper.read().isSessionValid)
        type(a, R.id.edit_code, synchronized(store) { store.smsCodes[m]!! })
        click(a, R.id.btn_login)
        // The first login of a user with no saved baby status goes to MyBabyAct instead of
        // MainActivity.
        val baby = next<MyBabyAct>()
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast())
        assertTrue(TokenKeeper.read().isSessionValid && a.isFinishing)
        click(baby, R.id.img_baby_none)
        click(baby, R.id.btn_confirm)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        // Choosing "none" stores its label in the server user's param1.
        assertEquals("暂未考虑", user(m)!!.param1)

        // Signing in again with the status now saved skips MyBabyAct and goes straight to
        // MainActivity.
        a = loginScreen(m)
        click(a, R.id.btn_login)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun babyPregnantWithoutDateIsNotSaved() {
        login("13810000030")
        val baby = open<MyBabyAct>()
        click(baby, R.id.img_baby_pregnant)
        click(baby, R.id.btn_confirm)
        // Pregnant with no date chosen fails the check, so the screen stays open and param1 keeps
        // its empty value on the server.
        until { ShadowToast.getTextOfLatestToast() == "请选择宝宝状态" }
        assertFalse(baby.isFinishing)
        assertEquals("", user("13810000030")!!.param1)
    }

    @Test
    fun meTabShowsProfileAndSettingsCacheAboutLogout() {
        val m = "13810000010"
        login(m)
        val main = main()
        // Child 4 of the bottom tab strip, the fifth tab, is the "me" page.
        main.findViewById<PageBottomTabLayout>(R.id.tab_layout).getChildAt(4).performClick()
        // The expected nickname ends with the last four digits of m.
        until { texts(main).contains("用户0010") }
        assertTrue(texts(main).contains("萌星卡"))

        // Writes 1 shl 20 = 1,048,576 bytes, so the cache size reads 1.00M. The regex accepts 1.00
        // to 1.09 so that other cached files do not break the match.
        File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }.resolve("x").writeBytes(ByteArray(1 shl 20))
        click(main, R.id.text_settings)
        val s = next<SettingsAct>()
        until { texts(s).any { it.matches(Regex("1\\.0\\dM")) } }
        click(s, R.id.ll_cache)
        md("清除缓存吗").getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(texts(s).contains("0.00M"))

        click(s, R.id.text_about)
        next<AboutAct>()

        click(s, R.id.btn_logout)
        // The logout dialog is confirmed with its NEGATIVE button, which starts the logout service
        // instead of logging out in place.
        md("确定要退出登录吗").getActionButton(DialogAction.NEGATIVE).performClick()
        val svc = shadowOf(app).nextStartedService
        assertEquals(Constant.INTENT_ACTION.LOGOUT, svc.action)
        // Robolectric only records started services, so the test runs AccountService on the
        // captured intent itself before checking the cleared token and profile.
        Robolectric.buildIntentService(AccountService::class.java, svc).create().handleIntent()
        assertFalse(TokenKeeper.read().isSessionValid)
        assertEquals("", UserProfile.read().nickname)
        val login = started()
        assertEquals(LoginAct::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isClearTask", false))
    }

    @Test
    fun meTabRefreshOutlivesItsView() {
        login("13810000020")
        val main = main()
        main.findViewById<PageBottomTabLayout>(R.id.tab_layout).getChildAt(4).performClick()
        until { texts(main).contains("用户0020") }
        val fg = main.supportFragmentManager.fragments.first { it is MineFg }
        // Calls the SwipeRefreshLayout's private listener, as a pull-down would. The fragment is
        // then detached, so the refresh answer arrives after its view is gone.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(fg.view!!.findViewById(R.id.swipe_refresh), "mListener").onRefresh()
        main.supportFragmentManager.beginTransaction().detach(fg).commitNow()
        run(1500)
        // EventBus logs "Could not dispatch" under this tag when a subscriber throws, so a crash
        // on the missing view shows up here.
        assertFalse(ShadowLog.getLogsForTag("EventBus").any { "Could not dispatch" in it.msg })
    }

    @Test
    fun newerServerVersionOffersUpdate() {
        // Called before MainActivity opens, as login() does.
        GuideAct.isFirstIn()
        main()
        val d = md("build 58")
        assertTrue(d.contentView!!.text.contains("1.5.8"))
        d.getActionButton(DialogAction.POSITIVE).performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Constant.SERVER + "download/joujou-1.5.8.apk", view.dataString)
        assertFalse(d.isShowing)

        // Points the newest version by versionCode at an outside URL. The finally block restores
        // it for the tests that follow.
        val newest = synchronized(store) { store.versions.maxBy { it.versionCode } }
        val url = newest.url
        newest.url = "https://example.com/joujou-1.5.8.apk"
        try {
            main()
            md("build 58").dismiss()
            open<LoginAct>()
            // With that URL, the prompt dismissed on MainActivity must show again on LoginAct.
            assertTrue(md("build 58").isShowing)
        } finally {
            newest.url = url
        }
    }

    @Test
    fun articleOpensInAppWebPage() {
        val a = open<ActivityAct>()
        var row: View? = null
        // Waits for the first article row to be laid out, because the list fills only after the
        // server answers.
        until { row = a.findViewById<RecyclerView>(R.id.recycler_article).getChildAt(0); row != null }
        row!!.performClick()
        val web = next<FinestWebViewActivity>()
        assertEquals(Constant.SERVER + "article/1", web.intent.getStringExtra("url"))
    }

    @Test
    fun ticketPageOpensWithBack() {
        val t = open<MyTicketAct>()
        // Checks that the home-as-up flag is set, then that the home menu item finishes the
        // screen.
        assertTrue(t.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(t).clickMenuItem(android.R.id.home)
        assertTrue(t.isFinishing)
    }
}
