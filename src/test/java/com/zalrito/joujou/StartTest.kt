/*
 * Checks the app's start paths under Robolectric. On a first start, MainActivity hands off to a
 * guide pager that leads to login. After login(), a start shows a splash that finishes and leaves
 * the main tabs. A recreated main activity must keep exactly one visible fragment in its content
 * area.
 */
package com.zalrito.joujou

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import com.zalrito.joujou.page.CategoryFg
import com.zalrito.joujou.page.TabFg
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem
import com.zalrito.joujou.page.GuideAct
import com.zalrito.joujou.page.LoginAct
import com.zalrito.joujou.page.SplashAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {

    /**
     * Sends MainActivity the same MAIN/LAUNCHER intent a home-screen tap sends, moves it to
     * resumed through setup() and returns it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup().get()

    @Test
    fun firstStartShowsGuideThenLogin() {
        // On a first start MainActivity finishes at once and opens the guide.
        assertTrue(launch().isFinishing)
        val guide = next<GuideAct>()
        val pager = find<ViewPager>(guide.findViewById(R.id.banner)).single()
        val button = guide.findViewById<View>(R.id.btn_in)
        assertEquals(View.GONE, button.visibility)
        // Selecting the last guide page is what must turn the enter button from GONE to VISIBLE.
        pager.currentItem = pager.adapter!!.count - 1
        run()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        next<LoginAct>()
    }

    @Test
    fun laterStartShowsSplashThenMainTabs() {
        login()
        val main = launch()
        val splash = next<SplashAct>()
        // The splash must have finished by the time 3500 has been passed to run().
        run(3500)
        assertTrue(splash.isFinishing)
        assertTrue(texts(main).containsAll(listOf("首页", "分类", "购物车", "会员")))
        // Item 1 is the second tab, so afterwards CategoryFg must be visible and TabFg hidden.
        find<BaseTabItem>(main.findViewById(R.id.tab_layout))[1].performClick()
        run()
        val shown = main.supportFragmentManager.fragments.filter { it.isVisible }
        assertTrue(shown.any { it is CategoryFg } && shown.none { it is TabFg })
    }

    @Test
    fun recreatedMainShowsOneTab() {
        login()
        val c = mainController().setup()
        find<BaseTabItem>(c.get().findViewById(R.id.tab_layout))[1].performClick()
        // Rebuilds the activity as a configuration change would, after tab 1 was chosen.
        c.recreate()
        run()
        // Fragments restored by the rebuild and any added again could both sit in content_main, so
        // exactly one must be visible.
        assertEquals(1, c.get().supportFragmentManager.fragments.count { it.isVisible && it.id == R.id.content_main })
    }

    /**
     * Reified so that filterIsInstance can test T at runtime against the views from all(v).
     */
    private inline fun <reified T : View> find(v: View): List<T> = all(v).filterIsInstance<T>()

}
