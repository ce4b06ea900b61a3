/*
 * Collects a contact, a mobile number, a detail address and a region picked through three chained
 * spinners, then submits them through AddressApi. On create, LoadProvincesTask fills the province
 * spinner. Picking a province starts LoadChildrenTask, which fills the city and county spinners.
 * Picking a city refills the counties from that city's children. Picking a county sets countyCode,
 * the shared state that attemptAddAddress sends with AddTask. Each task holds the activity weakly
 * and does nothing once it is gone.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.zalrito.joujou.R
import com.zalrito.joujou.models.AddressArea
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.RegularHelper

import java.lang.ref.WeakReference

/**
 * 添加地址页面
 */
class AddressAddAct : BaseAct() {

    /**
     * Alias for the activity, used for Toasts and as the context given to each ApiTask.
     */
    private val context = this
    /**
     * Value of the selected county. It stays empty until LoadChildrenTask or a spinner listener
     * sets it, and it is sent as is, unchecked.
     */
    private var countyCode = ""
    /**
     * One adapter per level; the province adapter is filled once, while the city and county
     * adapters are replaced on each selection.
     */
    private var adapterProvince = AreaAdapter()
    private var adapterCity = AreaAdapter()
    private var adapterCounty = AreaAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_address_add)
        showBackBtn()

        findViewById<Button>(R.id.btn_add).setOnClickListener { attemptAddAddress() }
        findViewById<Spinner>(R.id.spinner_province).adapter = adapterProvince
        findViewById<Spinner>(R.id.spinner_city).adapter = adapterCity
        findViewById<Spinner>(R.id.spinner_county).adapter = adapterCounty
        // Loading cities and counties is started only from these listeners, so the spinners fill
        // in a chain starting from a province selection.
        findViewById<Spinner>(R.id.spinner_province).onItemSelectedListener = SpinnerProvinceListener()
        findViewById<Spinner>(R.id.spinner_city).onItemSelectedListener = SpinnerCityListener()
        findViewById<Spinner>(R.id.spinner_county).onItemSelectedListener = SpinnerCountyListener()

        // 加载省份
        LoadProvincesTask(this).execute()
    }

    /**
     * Checks run in order: contact present, mobile present, mobile format, then address present.
     * The first failure shows a toast, focuses that field and stops. For example, a filled contact
     * with an empty mobile stops at the mobile field, and the address is not checked. Only when
     * all checks pass does AddTask start, using the current countyCode.
     */
    private fun attemptAddAddress() {
        val contact = findViewById<AppCompatEditText>(R.id.edit_contact).text.toString().trim()
        val mobile = findViewById<AppCompatEditText>(R.id.edit_mobile).text.toString().trim()
        val address = findViewById<AppCompatEditText>(R.id.edit_address).text.toString().trim()
        if (contact.isNotEmpty()) {
            if (mobile.isNotEmpty()) {
                if (!RegularHelper.verifyMobile(mobile)) {
                    Toast.makeText(context, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
                    findViewById<AppCompatEditText>(R.id.edit_mobile).requestFocus()
                } else {
                    if (address.isNotEmpty()) AddTask(this, contact, mobile, countyCode, address).execute()
                    else {
                        Toast.makeText(context, "请输入详细地址", Toast.LENGTH_SHORT).show()
                        findViewById<AppCompatEditText>(R.id.edit_address).requestFocus()
                    }
                }
            } else {
                Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_mobile).requestFocus()
            }
        } else {
            Toast.makeText(context, "请输入收货人", Toast.LENGTH_SHORT).show()
            findViewById<AppCompatEditText>(R.id.edit_contact).requestFocus()
        }
    }

    private class AddTask(controller: AddressAddAct,
                          val contact: String,
                          val mobile: String,
                          val countyCode: String,
                          val address: String)
        : ApiTask<Void>(controller.context, "添加收货地址中...") {
        /**
         * Weak reference so that a pending request does not keep a closed activity alive.
         */
        private val weakController = WeakReference(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() != null) {
                AddressApi.getInstance().add("", contact, mobile, "", countyCode, address)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // Closes the page only on success and only while the activity still exists; on error
            // the form stays open for another try.
            if (!isError() && weakController.get() != null) {
                weakController.get()!!.finish()
            }
        }
    }

    private class LoadProvincesTask(controller: AddressAddAct)
        : ApiTask<List<AddressArea>>(controller.context, "") {
        private val weakController = WeakReference(controller)

        /**
         * Returns an empty list without calling the API when the activity is already gone.
         */
        override fun doInBackground(): List<AddressArea> {
            return if (weakController.get() == null) arrayListOf()
            else AddressApi.getInstance().area(weakController.get()!!.getString(R.string.area))
        }

        override fun onPostExecute(t: List<AddressArea>?) {
            super.onPostExecute(t)
            if (!isError() && weakController.get() != null) {
                // Filling the province adapter is what lets a province be selected, which in turn
                // starts loading cities.
                weakController.get()!!.adapterProvince.setData(t!!)
            }
        }
    }

    private inner class SpinnerProvinceListener : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Every selection, including a repeat one, starts a fresh load keyed by the spinner
            // position.
            LoadChildrenTask(this@AddressAddAct, position).execute()
        }
    }

    /**
     * The province position indexes provinceRes, so the province list order must match
     * provinceRes. For example, position 0 reads the R.string.area_110000 resource.
     */
    private class LoadChildrenTask(controller: AddressAddAct,
                                   val provincePosition: Int)
        : ApiTask<List<AddressArea>>(controller.context, "") {
        private val weakController = WeakReference(controller)

        override fun doInBackground(): List<AddressArea> {
            return if (weakController.get() == null) arrayListOf()
            else AddressApi.getInstance().area(
                    weakController.get()!!.getString(provinceRes[provincePosition]))
        }

        override fun onPostExecute(t: List<AddressArea>?) {
            super.onPostExecute(t)
            // Defaults to the first city and its first county, so the result must hold at least
            // one city; a city without counties leaves the code blank.
            if (!isError() && weakController.get() != null) {
                // Order matters: cities are set first, then the first city is selected, then its
                // counties fill the county adapter, then countyCode takes the first county's
                // value.
                weakController.get()!!.adapterCity.setData(t!!)
                weakController.get()!!.findViewById<Spinner>(R.id.spinner_city).setSelection(0)
                weakController.get()!!.adapterCounty.setData(t[0].children)
                weakController.get()!!.countyCode = weakController.get()!!.adapterCounty.getItem(0).value
            }
        }
    }

    private inner class SpinnerCityListener : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A new city replaces the county list and resets the selection and countyCode to its
            // first county.
            adapterCounty.setData(adapterCity.getItem(position).children)
            findViewById<Spinner>(R.id.spinner_county).setSelection(0)
            countyCode = adapterCounty.getItem(0).value
        }
    }

    private inner class SpinnerCountyListener : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A county selected by the user overrides the default countyCode set by the city or
            // province step.
            countyCode = adapterCounty.getItem(position).value
        }
    }

    /**
     * Shows each AddressArea's text with the platform dropdown item layout. The same view is used
     * for the closed spinner and for its dropdown.
     */
    private inner class AreaAdapter : BaseAdapter() {

        var dataList: List<AddressArea> = arrayListOf()

        fun setData(d: List<AddressArea>) {
            // Keeps the given list reference as is and asks the spinner to redraw.
            dataList = d
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v: View
            val holder: ViewHolder
            // A recycled view keeps its ViewHolder in the tag, so the text view is looked up only
            // once, when the view is inflated.
            if (convertView == null) {
                v = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
                holder = ViewHolder(v)
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }
            holder.text.text = getItem(position).text
            return v
        }

        override fun getItem(position: Int): AddressArea {
            // On an empty list this returns a new AddressArea instead of indexing, so getItem(0)
            // on an empty county list yields that object's default value and does not throw.
            return if (dataList.isEmpty()) AddressArea() else dataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return if (dataList.isEmpty()) 0 else dataList.size
        }

        inner class ViewHolder(v: View) {
            var text: TextView = v.findViewById(android.R.id.text1)
        }

    }

    companion object {

        /**
         * Starts the page with no extras; the form always opens empty.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, AddressAddAct::class.java))
        }

        /**
         * Holds 34 string resource ids in province-list order, read by LoadChildrenTask at the
         * selected province position.
         */
        val provinceRes = arrayListOf(R.string.area_110000, R.string.area_120000,
                R.string.area_130000, R.string.area_140000, R.string.area_150000,
                R.string.area_210000, R.string.area_220000, R.string.area_230000,
                R.string.area_310000, R.string.area_320000, R.string.area_330000,
                R.string.area_340000, R.string.area_350000, R.string.area_360000,
                R.string.area_370000, R.string.area_410000, R.string.area_420000,
                R.string.area_430000, R.string.area_440000, R.string.area_450000,
                R.string.area_460000, R.string.area_500000, R.string.area_510000,
                R.string.area_520000, R.string.area_530000, R.string.area_540000,
                R.string.area_610000, R.string.area_620000, R.string.area_630000,
                R.string.area_640000, R.string.area_650000, R.string.area_710000,
                R.string.area_810000, R.string.area_820000)
    }
}
