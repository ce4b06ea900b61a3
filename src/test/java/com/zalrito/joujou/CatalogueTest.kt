/*
 * Checks the home, category, search, activity, special and goods-list screens against store. The
 * ids and texts the adapters show are compared with lists built from the server's data in store
 * order. Long lists are scrolled to their load-more footer until the end text shows, so paging is
 * traced page by page. The page sizes are given in the comments below. The leave and slow helpers
 * test that answers arriving after a screen is destroyed reach its fragments without views and
 * crash nothing. Tests that add tags or articles remove them in finally, because every test shares
 * one server.
 */
package com.zalrito.joujou

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelveto.DataSetAdapter
import com.pelveto.VerticalRollingTextView
import com.stx.xhb.xbanner.XBanner
import com.zalrito.joujou.models.Article
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.Special
import com.zalrito.joujou.models.SpecialGoods
import com.zalrito.joujou.page.*
import com.zalrito.joujou.stubserver.Store
import com.zalrito.joujou.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CatalogueTest : AppTest() {

    /**
     * Signs the mobile in, then opens MainActivity as the app reopens it.
     */
    private fun main(mobile: String): MainActivity {
        login(mobile)
        return main()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> rows(v: View, id: Int) = (v.findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<T, *>).data

    /**
     * XBanner keeps its ViewPager as child 0, so this is the number of banner pages.
     */
    private fun pages(v: View, id: Int) = (v.findViewById<XBanner>(id).getChildAt(0) as ViewPager).adapter!!.count

    /** Scrolls the list to its footer until the footer says the list has ended. */
    private fun toEnd(rv: RecyclerView) = until(20) {
        // Scrolling to the last item, the load-more footer, each poll asks for the next page until
        // the footer shows the end text.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        texts(rv).contains("没有更多了")
    }

    private fun ids(list: List<Goods>) = list.map { it.goodsID }
    /**
     * Goods ids in the iteration order of store.goods, the order the screens are expected to show.
     */
    private fun serverIds(p: (Store.Goods) -> Boolean) = store.goods.values.filter(p).map { it.goodsID }
    private fun specialIds(place: String) = store.specials.filter { it.place == place }.map { it.specialID }

    /** Runs [block] while the listed goods also carry tag 4 (the seed's tags hold fewer than a page). */
    private fun <T> withTag4(vararg goodsIDs: Long, block: () -> T): T {
        goodsIDs.forEach { store.goods[it]!!.tagIDs.add(4L) }
        // Tag 4 is removed even when block fails, so later tests see the seed's tags.
        try { return block() } finally { goodsIDs.forEach { store.goods[it]!!.tagIDs.remove(4L) } }
    }

    @Test
    fun homeTabShowsServerSectionsAndTagPagePages() = withTag4(2L, 3L) {
        val main = main("13820000000")
        // The one TabFg holds the home and tag pages in its child fragment manager.
        val pages = main.supportFragmentManager.fragments.filterIsInstance<TabFg>().single().childFragmentManager
        until { pages.fragments.any { it is HomeFg } }
        val home = pages.fragments.filterIsInstance<HomeFg>().single().view!!
        until { rows<Goods>(home, R.id.recycler_flash).isNotEmpty() }
        assertEquals(store.banners.count { it.place == "HOME" }, pages(home, R.id.banner))
        // The flash row holds the server's flash goods in order, followed by one more entry whose
        // goodsID is 0.
        assertEquals(serverIds { it.isFlash } + 0L, ids(rows(home, R.id.recycler_flash)))
        assertTrue(texts(home).contains(store.goods[1L]!!.label))
        assertEquals(specialIds("BANNER").size, pages(home, R.id.banner_special))
        val fixed = listOf(R.id.img_special_fixed1, R.id.img_special_fixed2, R.id.img_special_fixed3,
                R.id.img_special_fixed4, R.id.img_special_fixed5)
                .map { home.findViewById<View>(it).performClick(); started().getLongExtra("specialID", 0) }
        assertEquals(specialIds("FIXED"), fixed)
        assertEquals(specialIds("FOOT"), rows<Special>(home, R.id.recycler_special_foot).map { it.specialID })
        val tip = home.findViewById<VerticalRollingTextView>(R.id.text_article_tip)
        // Reads the rolling text's private adapter through reflection, to get at the first tip.
        val tips = VerticalRollingTextView::class.java.getDeclaredField("mAdapter").apply { isAccessible = true }.get(tip)
        assertEquals(store.articles[0].label, (tips as DataSetAdapter<*>).getText(0))
        // the tag tab: page 0 is full, the load-more footer asks for page 1, which is short and ends it
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "宝宝推荐" }.select()
        val tag = pages.fragments.filterIsInstance<TagFg>().first { it.arguments.getLong("tagID") == 4L }.view!!
        toEnd(tag.findViewById(R.id.recycler_view))
        // With goods 2 and 3 added, 11 goods carry tag 4: 10 on page 0 and 1 on page 1.
        assertEquals(serverIds { 4L in it.tagIDs }.also { assertEquals(11, it.size) }, ids(rows(tag, R.id.recycler_view)))
    }

    @Test
    fun homeTabShowsItsPagesAgainWhenItComesBack() {
        val main = main("13820000003")
        val tab = main.supportFragmentManager.fragments.single { it is TabFg }
        val label = store.goods[1L]!!.label
        until { label in texts(main) }
        // Detaching and attaching the tab destroys and rebuilds its view, so the label must load
        // again.
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        until { label in texts(main) }
    }

    @Test
    fun leavingWhileShopPagesLoadCrashesNothing() {
        login("13820000002")
        // slow builds each screen while store is locked, so the server's answers are held back.
        // leave then runs messages one by one until ready holds, destroys the screen and checks
        // that no fragment keeps a view.
        leave(slow(Robolectric.buildActivity(ActivityAct::class.java)))
        leave(slow(mainController())) // the tags
        leave(slow(mainController())) { it.findViewById<View>(R.id.recycler_flash) != null } // the home page; tag pages load 100 ms later
        // Ready once a tag page is refreshing its recycler_view, so the screen is left mid-load.
        leave(slow(mainController())) { all(it.window.decorView).any { v -> v is SwipeRefreshLayout && v.isRefreshing && v.findViewById<View>(R.id.recycler_view) != null } }
        // Opens the category tab (child 1) before leaving, and waits only for its first-level
        // list.
        leave(slow(mainController()).apply { get().findViewById<ViewGroup>(R.id.tab_layout).getChildAt(1).performClick() }) { it.findViewById<View>(R.id.recycler_one) != null }
    }

    @Test
    fun categoryTabShowsTreeAndOpensGoodsList() {
        val main = main("13820000001")
        (main.findViewById<ViewGroup>(R.id.tab_layout).getChildAt(1)).performClick()
        run()
        val fg = main.supportFragmentManager.fragments.filterIsInstance<CategoryFg>().single().view!!
        until { texts(fg).contains("奶粉辅食") }
        // Choosing a top category shows only its subtree. The category it replaces is gone from
        // the page.
        find(fg, "童装童鞋")!!.performClick()
        until { texts(fg).containsAll(listOf("童装", "童鞋", "上衣", "裤子", "运动鞋", "凉鞋")) }
        assertTrue("奶粉辅食" !in texts(fg))
        (find(fg, "上衣")!!.parent as View).performClick()
        val intent = started()
        assertEquals(211L, intent.getLongExtra("categoryID", 0))
        val list = open<GoodsListAct>(intent)
        until { texts(list).containsAll(serverIds { it.categoryID == 211L }.map { store.goods[it]!!.label }) }
        assertEquals("上衣", list.supportActionBar!!.title)
    }

    @Test
    fun searchOpensGoodsListAndKeepsHistory() {
        val search = open<SearchAct>()
        // The surrounding spaces are trimmed, so the keyword in the intent is "奶粉".
        search.findViewById<EditText>(R.id.edit_search).apply { setText(" 奶粉 ") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val intent = started()
        assertEquals("奶粉", intent.getStringExtra("keyword"))
        val list = open<GoodsListAct>(intent).window.decorView
        val expected = serverIds { "奶粉" in it.label }
        // Results must be exactly the server's goods whose label contains the keyword, in store
        // order.
        until { ids(rows(list, R.id.recycler_view)) == expected }
        assertTrue(texts(list).containsAll(expected.map { store.goods[it]!!.label }))
        run()
        // The first search screen shows the keyword in its history after the search.
        assertTrue(texts(search).contains("奶粉"))
        val again = open<SearchAct>()
        (find(again.window.decorView, "奶粉")!!.parent as View).performClick()
        assertEquals("奶粉", started().getStringExtra("keyword"))
    }

    @Test
    fun activityPageShowsBannersGoodsAndPagesArticles() {
        // 22 articles: page 0 comes embedded, page 1 is full so paging goes on, page 2 is short and ends it
        val extra = (1..9).map { Store.Article().apply { label = "测试文章$it" } }
        // Nine extra articles bring the total to the 22 the comment gives: pages of 10, 10 and 2.
        store.articles.addAll(extra)
        try {
            val act = open<ActivityAct>()
            val v = act.window.decorView
            until(20) { texts(v).contains("没有更多了") }
            run()
            assertEquals(store.banners.count { it.place == "ACTIVITY" }, pages(v, R.id.banner))
            assertEquals(serverIds { it.goodsType == Store.TYPE_ACTIVITY }, ids(rows(v, R.id.recycler_activity)))
            // Every article is shown once, in store order, across the three pages.
            assertEquals(store.articles.map { it.label }, rows<Article>(v, R.id.recycler_article).map { it.label })
            assertTrue(texts(v).containsAll(listOf("亲子烘焙体验课", "测试文章9")))
        } finally {
            store.articles.removeAll(extra)
        }
    }

    @Test
    fun specialPageShowsCoverAndGoodsPagesAndOpensGoods() {
        val sp = store.specials.first { it.specialID == 101L }
        val act = open<SpecialAct>(Intent(app, SpecialAct::class.java).putExtra("specialID", 101L))
        val v = act.window.decorView
        until { rows<SpecialGoods>(v, R.id.recycler_view).isNotEmpty() }
        // The cover keeps the image's ratio at screen width, truncated. For example, a 750×400
        // cover on a 1080-pixel screen gets 400 / 750 × 1080 = 576.
        assertEquals((sp.height.toFloat() / sp.width * Utils.screenWidth()).toInt(), v.findViewById<View>(R.id.img_special).layoutParams.height)
        val rv = v.findViewById<RecyclerView>(R.id.recycler_view)
        toEnd(rv)
        val shown = rows<SpecialGoods>(v, R.id.recycler_view)
        // After paging to the end, the list matches the special's goods in order.
        assertEquals(sp.specialGoods.map { it.goodsID }, shown.map { it.goodsID })
        rv.findViewHolderForAdapterPosition(shown.size - 1)!!.itemView.performClick()
        val intent = started()
        assertEquals(GoodsAct::class.java.name, intent.component!!.className)
        assertEquals(shown.last().goodsID, intent.getLongExtra("goodsID", 0))
    }

    @Test
    fun goodsListPagingStopsOnShortOrEmptyPage() {
        fun paged(intent: Intent): List<Long> {
            val v = open<GoodsListAct>(intent).window.decorView
            until { rows<Goods>(v, R.id.recycler_view).isNotEmpty() }
            toEnd(v.findViewById(R.id.recycler_view))
            run()
            return ids(rows(v, R.id.recycler_view))
        }
        // 11 goods: page 1 = (10 rows + footer - 1) / 10 comes back with 1 and ends the list
        val category = Intent(app, GoodsListAct::class.java).putExtra("launchType", GoodsListAct.LAUNCH_CATEGORY)
                .putExtra("categoryID", 1L).putExtra("title", "母婴用品")
        // Integer division by 10 keeps the goods whose category is under 11 or 12, for example 115
        // / 10 = 11.
        assertEquals(serverIds { it.categoryID / 10 in listOf(11L, 12L) }.also { assertEquals(11, it.size) }, paged(category))
        // exactly 10 goods: page 1 comes back empty and ends the list without rows added
        val tag = Intent(app, GoodsListAct::class.java).putExtra("launchType", GoodsListAct.LAUNCH_TAG)
                .putExtra("tagID", 4L).putExtra("title", "宝宝推荐")
        // Adding only goods 2 makes exactly 10 tag-4 goods, so page 0 is full and page 1 is empty.
        withTag4(2L) { assertEquals(serverIds { 4L in it.tagIDs }.also { assertEquals(10, it.size) }, paged(tag)) }
    }
}
