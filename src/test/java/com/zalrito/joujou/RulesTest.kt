/*
 * Checks the rules under the screens: how ApiClient maps responses and HTTP failures to
 * ApiException codes and messages, how ApiTask shows those errors, when a stored token counts as
 * valid, TimeHelper's parsing and printing, the mobile and code patterns, and the latest-version
 * lookup. err() turns a call into a (code, message) pair, with null on success. task() runs a call
 * through ApiTask, so its error handling shows as a toast or dialog. The version test swaps the
 * store's list under its lock and restores it in finally, so later tests see the full list.
 */
package com.zalrito.joujou

import android.content.Context
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.models.TokenKeeper
import com.zalrito.joujou.net.AppApi
import com.zalrito.joujou.net.api.ApiClient
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.page.AboutAct
import com.zalrito.joujou.page.LoginAct
import com.zalrito.joujou.stubserver.Store
import com.zalrito.joujou.utils.RegularHelper
import com.zalrito.joujou.utils.TimeHelper
import org.joda.time.DateTimeUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RulesTest : AppTest() {

    private val c = ApiClient.instance
    /**
     * Only ApiException is caught; any other exception still fails the test.
     */
    private fun err(call: () -> Any): Pair<Int, String>? =
            try { call(); null } catch (e: ApiException) { e.code to e.errorMsg }

    /**
     * The task is started at once; doInBackground just runs the given call.
     */
    private fun task(ctx: Context, call: () -> Any) = object : ApiTask<Any>(ctx, "") {
        override fun doInBackground(): Any? = call()
    }.execute()

    @Test
    fun apiClientEnvelopeAndHttpErrors() {
        // Asking from version 57 gets back the entry with versionCode 58.
        assertTrue(c[Constant.API.LATEST_VERSION + 57].contains("\"versionCode\":58"))
        assertEquals(401 to "请先登录", err { c[Constant.API.MY_PROFILE] })
        // The server's own validation message comes back with code 400.
        assertEquals(400 to "请输入有效的手机号", err { c.post(Constant.API.SEND_SMS, "{\"mobile\":\"123\"}") })
        val page = Constant.SERVER + "article/1"
        // An HTML page is not the JSON envelope, so get reports a format error while getBase
        // returns the raw body.
        assertEquals(400 to "服务器返回数据格式有错误", err { c[page] })
        assertTrue(c.getBase(page).contains("<html>"))
        // An unknown api path maps to 404, and a missing OSS file to 400 with a different message.
        assertEquals(404 to "未知错误", err { c[Constant.SERVER + "api/none"] })
        assertEquals(400 to "迷之错误", err { c[Constant.SERVER + "oss/none.png"] })
        // Port 1 refuses the connection, which becomes a 400 network error.
        assertEquals(400 to "网络错误，请稍晚再试", err { c["http://localhost:1/"] })
    }

    @Test
    fun apiTaskToastsErrorsAndPromptsLogin() {
        val a = open<AboutAct>()
        task(a) { c.post(Constant.API.SEND_SMS, "{}") }
        until { ShadowToast.getTextOfLatestToast() == "请输入有效的手机号" }
        task(a) { c[Constant.API.MY_PROFILE] }
        var d: MaterialDialog? = null
        // The assignment inside until keeps the latest dialog for the checks that follow.
        until { d = ShadowDialog.getLatestDialog() as MaterialDialog?; d?.isShowing == true }
        assertEquals("您还没有登录，请先登录。", d!!.contentView!!.text.toString())
        d!!.getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the login prompt starts the logout service and LoginAct with isClearTask set.
        assertEquals(Constant.INTENT_ACTION.LOGOUT, shadowOf(app).nextStartedService.action)
        val login = started()
        assertEquals(LoginAct::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isClearTask", false))
    }

    @Test
    fun tokenIsSentOnlyWhileSessionValid() {
        assertFalse(TokenKeeper.read().isSessionValid)
        login("13810000030")
        val token = TokenKeeper.read().token
        assertTrue(TokenKeeper.read().isSessionValid)
        assertNull(err { c[Constant.API.MY_PROFILE] })
        // Writes a token and expiry straight into TokenKeeper, skipping login.
        fun keep(t: String, at: String) = TokenKeeper.keep(TokenKeeper().apply { this.token = t; expireAt = at })
        // A past expiry makes the session invalid, and the 401 shows the token is no longer sent.
        keep(token, "2000-01-01T00:00:00.000+08:00")
        assertFalse(TokenKeeper.read().isSessionValid)
        assertEquals(401, err { c[Constant.API.MY_PROFILE] }!!.first)
        // An empty token is invalid even with a future expiry.
        keep("", "2099-01-01T00:00:00+08:00")
        assertFalse(TokenKeeper.read().isSessionValid)
        keep(token, "2099-01-01T00:00:00+08:00")
        assertTrue(TokenKeeper.read().isSessionValid)
    }

    @Test
    fun timeHelperReadsServerFormsAndPrints() {
        TimeHelper.apply {
            assertEquals("2018-05-01 12:34", parseToISODateTimeStr("2018-05-01T12:34:56.789+08:00"))
            // 04:34 Z and 12:34 at +08:00 both print 12:34, so printing happens in a +08:00 zone.
            assertEquals("2018-05-01 12:34", parseToISODateTimeStr("2018-05-01T04:34:56.7Z"))
            assertEquals("12:34", parseToHHMM("2018-05-01T12:34:56+08:00"))
            assertEquals("2018/05/01", parseToDate("2018-05-01"))
            assertEquals("2018/05", parseToMonth("2018-05-01T00:00:00+08:00"))
            // The store's unset time prints as the epoch date.
            assertEquals("1970/01/01", parseToDate(Store.UNSET_TIME))
            assertEquals("", parseToISODateTimeStr(""))
            // If either end of the period is empty, the result is empty.
            assertEquals("", parseToPeriod("", "2018-05-01"))
            assertEquals("05-01 09:00 - 05-02 18:30", parseToPeriod("2018-05-01T09:00:00.000+08:00", "2018-05-02T18:30:00+08:00"))
            val t = parseToISODateTime("2018-05-01")
            // One day and 2:03:04 print as a day count followed by HH:MM:SS.
            assertEquals("1天02:03:04", buildOrderTimeAgo(t, t.plusDays(1).plusHours(2).plusMinutes(3).plusSeconds(4)))
            assertEquals("00:00:05", buildOrderTimeAgo(t, t.plusSeconds(5)))
            // A zero gap prints as empty; eight days still use the day form.
            assertEquals("", buildOrderTimeAgo(t, t))
            assertEquals("8天00:00:00", buildOrderTimeAgo(t, t.plusDays(8)))
            try {
                // Fixes the Joda clock so the week is computed for that date; finally restores
                // system time for later tests.
                DateTimeUtils.setCurrentMillisFixed(parseToISODateTime("2027-01-05").millis)
                assertEquals(2, getWeekOfMonth())
            } finally {
                DateTimeUtils.setCurrentMillisSystem()
            }
        }
    }

    @Test
    fun mobileAndCodeRules() {
        assertTrue(RegularHelper.verifyMobile("13810000000"))
        // Ten digits, twelve digits and a first digit other than 1 all fail.
        listOf("", "1381000000", "138100000000", "23810000000").forEach { assertFalse(it, RegularHelper.verifyMobile(it)) }
        assertTrue(RegularHelper.verifyCode("012345"))
        // A code needs exactly six digits, and a leading zero is allowed.
        listOf("", "12345", "1234567").forEach { assertFalse(it, RegularHelper.verifyCode(it)) }
    }

    @Test
    fun latestVersionUrlOnlyWhenNewer() {
        assertEquals(Constant.SERVER + "download/joujou-1.5.8.apk", AppApi.instance.latestVersion().url)
        val saved = store.versions
        synchronized(store) { store.versions = saved.filter { it.versionCode <= 57 } }
        try {
            val v = AppApi.instance.latestVersion()
            // With nothing newer than 57, the answer is the current code with an empty URL.
            assertEquals(57 to "", v.versionCode to v.url)
        } finally {
            synchronized(store) { store.versions = saved }
        }
    }
}
