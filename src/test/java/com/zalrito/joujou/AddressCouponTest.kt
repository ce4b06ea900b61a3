/*
 * Tests the address list, add and edit screens and the coupon screens against the stub server. The
 * expected values come from AddressApi and store, read directly on the test thread. The add and
 * edit screens fill three spinners in a chain: province, then city, then county. The test picks a
 * spinner entry, then waits with until for the next spinner to refill before it checks or picks
 * further. Each test logs in its own mobile, 138400000 plus two digits, so the addresses and
 * coupons it reads back belong only to that test's user on the one shared server.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.page.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AddressCouponTest : AppTest() {

    private fun user(n: Int): Long {
        // For n = 30 this gives "13840000030".
        val mobile = "138400000%02d".format(n)
        login(mobile)
        return store.userByMobile(mobile)!!.userID
    }

    /**
     * Loads the cities of the province at index province in AddressAddAct.provinceRes. Each city
     * carries text, value and children, and the children are its counties.
     */
    private fun cities(province: Int) = AddressApi.instance.area(app.getString(AddressAddAct.provinceRes[province]))
    private fun mine() = AddressApi.instance.addresses()
    /**
     * Null when no entry is selected or the selected view is not a TextView.
     */
    private fun Spinner.shown() = (selectedView as? TextView)?.text?.toString()
    /**
     * Returned in the order province, city, county, so callers destructure it as (p, c, k).
     */
    private fun Activity.spinners() = listOf(R.id.spinner_province, R.id.spinner_city, R.id.spinner_county).map { findViewById<Spinner>(it) }
    private fun Activity.edit(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.click() = findViewById<View>(R.id.btn_add).performClick()
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Runs the looper first so the row is laid out. findViewHolderForAdapterPosition gives null
     * for a row that is not laid out, and !! then throws.
     */
    private fun Activity.row(i: Int): View {
        run()
        return rows().findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun choose(text: String) {
        run()
        val d = dialog() as MaterialDialog
        // If text is not among the items, indexOf gives -1 and the lookup fails with a
        // NullPointerException, not a wrong click.
        d.recyclerView.findViewHolderForAdapterPosition(d.items.indexOf(text))!!.itemView.performClick()
    }

    @Test
    fun addSavesCountyPickedAfterProvinceChange() {
        user(30)
        val a = open<AddressAddAct>()
        val (p, c, k) = a.spinners()
        // 34 is the number of province entries the spinner must hold before picking.
        until { p.adapter.count == 34 }
        p.setSelection(2)
        until { c.adapter.count == cities(2).size }
        c.setSelection(2)
        // Picking a city selects that city's first county by itself.
        until { k.shown() == cities(2)[2].children[0].text }
        p.setSelection(9)
        val nanjing = cities(9)[0]
        // Switching to province 9 must reset city and county to the first entries, not keep the
        // indexes picked earlier.
        until { c.adapter.count == cities(9).size && c.shown() == nanjing.text && k.shown() == nanjing.children[0].text }
        k.setSelection(2)
        until { k.shown() == nanjing.children[2].text }
        a.edit(R.id.edit_contact, "李四")
        a.edit(R.id.edit_mobile, "13840000030")
        a.edit(R.id.edit_address, "中山路1号")
        a.click()
        until { a.isFinishing }
        val saved = mine().single()
        // The saved record keeps the county's value as county, plus the three area names and the
        // form fields.
        assertEquals(listOf(nanjing.children[2].value, "江苏省", "南京市", nanjing.children[2].text, "李四", "13840000030", "中山路1号"),
                saved.run { listOf(county, provinceName, cityName, countyName, contact, mobileNumber, address) })
    }

    @Test
    fun provinceChangeResetsPickedCityAndCountyOnAddAndEdit() {
        user(35)
        val picked = cities(2)[2].children[2]
        val nj = cities(9)[0]
        fun switch(a: Activity) {
            val (p, c, k) = a.spinners()
            // Waits until the screen shows the previously picked county, from the saved address on
            // edit or from the manual picks on add.
            until { k.shown() == picked.text }
            p.setSelection(9)
            until { c.shown() == nj.text }
            // Gives any late spinner updates time to land, so the check below sees the final
            // county.
            run(600)
            assertEquals(nj.children[0].text, k.shown())
            a.click()
            until { a.isFinishing }
            assertEquals(nj.children[0].value, mine().last().county)
        }
        // Adds the address straight through the API, with county code picked.value, so
        // AddressEditAct has a saved area to restore.
        AddressApi.instance.add("", "赵六", "13840000035", "", picked.value, "人民路8号")
        switch(open<AddressEditAct>(Intent(app, AddressEditAct::class.java).putExtra("address", mine().single())))
        val a = open<AddressAddAct>()
        listOf(R.id.edit_contact to "李四", R.id.edit_mobile to "13840000035", R.id.edit_address to "中山路1号").forEach { a.edit(it.first, it.second) }
        val (p, c, k) = a.spinners()
        until { p.adapter.count == 34 }
        p.setSelection(2)
        until { c.adapter.count == cities(2).size }
        c.setSelection(2)
        // Lets the county spinner refill for the new city before county index 2 is picked.
        run()
        k.setSelection(2)
        switch(a)
    }

    @Test
    fun addChecksFormInOrder() {
        user(31)
        val a = open<AddressAddAct>()
        // Waits until the county spinner has entries, so the form is fully loaded before any save
        // attempt.
        until { a.spinners()[2].adapter.count > 0 }
        fun attempt(contact: String, mobile: String, address: String): String {
            a.edit(R.id.edit_contact, contact); a.edit(R.id.edit_mobile, mobile); a.edit(R.id.edit_address, address)
            a.click()
            return ShadowToast.getTextOfLatestToast()
        }
        // Each attempt leaves exactly one field bad and all fields before it valid, so each toast
        // names the first failing check. A single space counts as empty.
        assertEquals("请输入收货人", attempt(" ", "13840000031", "x"))
        assertEquals("请输入手机号", attempt("李四", "", "x"))
        // Ten digits is a non-empty but invalid mobile number, which gives a toast different from
        // the empty case.
        assertEquals("请输入有效的手机号", attempt("李四", "1384000003", "x"))
        assertEquals("请输入详细地址", attempt("李四", "13840000031", " "))
        run()
        // No attempt reached the server, and the add screen stayed open.
        assertTrue(mine().isEmpty())
        assertFalse(a.isFinishing)
    }

    @Test
    fun editRestoresAreaAndSavesChange() {
        user(32)
        val wuxi = cities(9)[1]
        val county = wuxi.children[2]
        AddressApi.instance.add("", "赵六", "13840000032", "", county.value, "人民路8号")
        val list = open<AddressAct>()
        until { list.rows().adapter!!.itemCount == 1 }
        list.row(0).performClick()
        choose("编辑")
        val e = next<AddressEditAct>()
        val (p, c, k) = e.spinners()
        until { k.shown() == county.text }
        // As in switch: any late spinner change would show up after this pause.
        run(600)
        assertEquals(listOf("江苏省", "无锡市", county.text), listOf(p.shown(), c.shown(), k.shown()))
        assertEquals("赵六", e.findViewById<EditText>(R.id.edit_contact).text.toString())
        e.edit(R.id.edit_contact, "钱七")
        e.click()
        until { e.isFinishing }
        assertEquals(listOf("钱七", county.value), mine().single().let { listOf(it.contact, it.county) })
        // The list row is redrawn with the new contact. The only address of the user carries the
        // default marker.
        until { texts(list.row(0)).contains("【默认】 收货人：钱七") }
    }

    @Test
    fun rowActionsSetDefaultAndDelete() {
        user(33)
        // Two addresses in area 110101 that differ only in their detail line.
        listOf("一号", "二号").forEach { AddressApi.instance.add("", "孙八", "13840000033", "", "110101", it) }
        val list = open<AddressAct>()
        until { list.rows().adapter!!.itemCount == 2 }
        list.row(1).performClick()
        choose("设为默认地址")
        // Setting row 1 as default clears the flag on row 0 on the server.
        until { mine()[1].isDefault && !mine()[0].isDefault }
        until { texts(list.row(1)).contains("【默认】 收货人：孙八") }
        list.row(1).performClick()
        // The menu for the row that is already default offers only edit and delete.
        assertEquals(listOf("编辑", "删除"), (dialog() as MaterialDialog).items.map { it.toString() })
        choose("删除")
        run()
        (dialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        until { mine().map { it.address } == listOf("一号") }
        until { list.rows().adapter!!.itemCount == 1 }
    }

    @Test
    fun claimCouponOnceAndSeeItInMine() {
        val uid = user(34)
        val empty = open<MyCouponAct>()
        until { texts(empty).contains("暂无优惠券") }
        val c = open<CouponAct>()
        // CouponAct lists every coupon in store.
        until { c.rows().adapter!!.itemCount == store.coupons.size }
        val coupon = store.coupons[0]
        assertTrue(texts(c.row(0)).contains(coupon.label))
        c.row(0).performClick()
        until { ShadowToast.getTextOfLatestToast() == "领取成功！" }
        c.row(0).performClick()
        // A second claim of the same coupon is refused, and the server still holds exactly one
        // record of it for this user.
        until { ShadowToast.getTextOfLatestToast() == "您已领取过这张优惠券" }
        assertEquals(listOf(coupon.couponID), store.userCoupons.filter { it.userID == uid }.map { it.couponID })
        val mine = open<MyCouponAct>()
        until { mine.rows().adapter!!.itemCount == 1 && mine.row(0).let { texts(it).contains(coupon.label) } }
    }
}
