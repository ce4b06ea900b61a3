/*
 * Edits an existing address passed in through the launch intent: the contact, mobile and detail
 * fields are prefilled, and province, city and county spinners are chained so that each selection
 * refills the next adapter. LoadTask fills the provinces, and a province selection starts
 * LoadChildrenTask for its cities; the city and county listeners then keep countyCode current.
 * countyCode also works as a flag: while it is empty, the first city load restores the edited
 * address's city and county after short delays, and later province changes reset to the first
 * entries. The confirm button validates the fields and runs EditTask, which finishes the activity
 * on success.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.zalrito.joujou.R
import com.zalrito.joujou.models.Address
import com.zalrito.joujou.models.AddressArea
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.RegularHelper

import java.lang.ref.WeakReference

class AddressEditAct : BaseAct() {
  companion object {
    /**
     * The address is read back under the key "address" with getParcelable in onNewIntent, so it
     * must be put with that same key.
     */
    fun launch(context: Context, address: Address) {
      val intent = Intent(context, AddressEditAct::class.java)
      intent.putExtra("address", address)
      context.startActivity(intent)
    }
  }

  internal var address: Address? = null

  private val context = this
  /**
   * Set by the city and county listeners and by the delayed restore in LoadChildrenTask;
   * LoadChildrenTask reads its emptiness to tell the first city load from later ones.
   */
  internal var countyCode = ""
  private var adapterProvince = AreaAdapter()
  private var adapterCity = AreaAdapter()
  internal var adapterCounty = AreaAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_address_add)

    showBackBtn()
    // Called by hand so the launch intent is read; it must come after setContentView because it
    // looks up the edit fields, and before LoadTask, which reads address.province.
    onNewIntent(intent)

    (findViewById(R.id.btn_add) as Button).text = "确认编辑"
    (findViewById(R.id.btn_add) as Button).setOnClickListener { this.attemptEditAddress() }

    (findViewById(R.id.spinner_province) as Spinner).adapter = adapterProvince
    (findViewById(R.id.spinner_city) as Spinner).adapter = adapterCity
    (findViewById(R.id.spinner_county) as Spinner).adapter = adapterCounty

    (findViewById(R.id.spinner_province) as Spinner).onItemSelectedListener = SpinnerProvinceListener()
    (findViewById(R.id.spinner_city) as Spinner).onItemSelectedListener = SpinnerCityListener()
    (findViewById(R.id.spinner_county) as Spinner).onItemSelectedListener = SpinnerCountyListener()

    // Starts the province, city and county cascade; later steps are driven by the spinner
    // listeners.
    LoadTask(this).execute()
  }

  /**
   * Checks contact, mobile presence, mobile format and detail address in that order; the first
   * failure shows a toast, focuses that field and stops, and trim makes whitespace-only input
   * count as empty.
   */
  private fun attemptEditAddress() {
    val name = (findViewById(R.id.edit_contact) as AppCompatEditText).text.toString().trim()
    val mobile = (findViewById(R.id.edit_mobile) as AppCompatEditText).text.toString().trim()
    val addr = (findViewById(R.id.edit_address) as AppCompatEditText).text.toString().trim()
    if (name.isNotEmpty()) {
      if (mobile.isNotEmpty()) {
        if (RegularHelper.verifyMobile(mobile)) {
          if (addr.isNotEmpty()) {
            EditTask(this, address?.addressID!!, name, mobile, countyCode, addr).execute()
          } else {
            Toast.makeText(context, "请输入详细地址", Toast.LENGTH_SHORT).show()
            (findViewById(R.id.edit_address) as AppCompatEditText).requestFocus()
          }
        } else {
          Toast.makeText(context, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
          (findViewById(R.id.edit_mobile) as AppCompatEditText).requestFocus()
        }
      } else {
        Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show()
        (findViewById(R.id.edit_mobile) as AppCompatEditText).requestFocus()
      }
    } else {
      Toast.makeText(context, "请输入收货人", Toast.LENGTH_SHORT).show()
      (findViewById(R.id.edit_contact) as AppCompatEditText).requestFocus()
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent != null) {
      // Replaces address on every new intent and refills the three text fields, with null values
      // shown as empty text.
      address = intent.extras!!.getParcelable<Address>("address")
      (findViewById(R.id.edit_contact) as AppCompatEditText).setText(Editable.Factory().newEditable(address?.contact
          ?: ""))
      (findViewById(R.id.edit_mobile) as AppCompatEditText).setText(Editable.Factory().newEditable(address?.mobileNumber
          ?: ""))
      (findViewById(R.id.edit_address) as AppCompatEditText).setText(Editable.Factory().newEditable(address?.address
          ?: ""))
    }
  }

  /**
   * Sends the edit with the county code as last set by the spinners; the progress message is shown
   * through ApiTask.
   */
  private class EditTask(controller: AddressEditAct, val addressID: Long, val contact: String, val mobile: String, val countyCode: String, val address: String) : ApiTask<Void>(controller.context, "编辑收货地址中...") {

    private val weakController = WeakReference<AddressEditAct>(controller)

    override fun doInBackground(): Void? {
      // Skips the request if the activity has already been collected.
      if (weakController.get() != null) {
        AddressApi.getInstance().edit(addressID, "", contact, mobile, "", countyCode, address)
      }
      return null
    }

    override fun onPostExecute(t: Void?) {
      super.onPostExecute(t)
      // Closes the screen only when ApiTask reports no error and the activity is alive; on error
      // it stays open.
      if (!isError && weakController.get() != null) {
        weakController.get()!!.finish()
      }
    }
  }

  /**
   * Loads the top-level area list, using the R.string.area text as the request argument, and works
   * out which province to preselect.
   */
  private class LoadTask(controller: AddressEditAct) : ApiTask<List<AddressArea>>(controller.context, "") {

    private var provincePosition = 0
    private val weakController = WeakReference<AddressEditAct>(controller)

    override fun doInBackground(): List<AddressArea> {
      return if (weakController.get() == null) ArrayList()
      else {
        val controller = weakController.get()!!
        val provinces = AddressApi.getInstance().area(controller.getString(R.string.area))
        // preselect the province stored in the address being edited
        provinces
            .filter { it.value == controller.address!!.province }
            .forEach { provincePosition = provinces.indexOf(it) }
        provinces
      }
    }

    override fun onPostExecute(t: List<AddressArea>?) {
      super.onPostExecute(t)
      val controller = weakController.get()
      // The selection reaches SpinnerProvinceListener, which starts LoadChildrenTask for that
      // province.
      controller!!.adapterProvince.setData(t!!)
      (controller.findViewById(R.id.spinner_province) as Spinner).setSelection(provincePosition)
    }
  }

  /**
   * Maps the province position to a resource through AddressAddAct.provinceRes, so the province
   * list order must match that array; the result is the city list, each city holding its counties
   * as children.
   */
  internal class LoadChildrenTask(controller: AddressEditAct, val provincePosition: Int) : ApiTask<List<AddressArea>>(controller.context, "") {
    internal val weakController = WeakReference<AddressEditAct>(controller)

    override fun doInBackground(): List<AddressArea> {
      return if (weakController.get() == null) ArrayList()
      else AddressApi.getInstance().area(weakController.get()!!.getString(AddressAddAct.provinceRes[provincePosition]))
    }

    override fun onPostExecute(t: List<AddressArea>?) {
      super.onPostExecute(t)
      if (!isError && weakController.get() != null) {
        val controller = weakController.get()
        controller!!.adapterCity.setData(t!!)
        if (controller.countyCode.isEmpty()) {
          // restore the city and county of the edited address once the spinners are filled
          Handler().postDelayed({
            // Example: if the saved city is at index 3 and its county at index 2, the city spinner
            // is set to 3 and, 200 ms later, the county adapter gets t[3].children with selection
            // 2; with no match both stay 0.
            var cityPosition = 0
            var countyPosition = 0
            t.filter { it.value == (controller.address?.city ?: "") }.forEach {
              cityPosition = t.indexOf(it)
            }
            t[cityPosition].children
                .filter { it.value == (controller.address?.county ?: "") }
                .forEach {
                  countyPosition = t[cityPosition].children.indexOf(it)
                }
            (weakController.get()!!.findViewById(R.id.spinner_city) as Spinner).setSelection(cityPosition)
            // The second delay runs after SpinnerCityListener has reset the county list to its
            // first entry, so the saved county set here is not overwritten.
            Handler().postDelayed({
              controller.adapterCounty.setData(t[cityPosition].children)
              (weakController.get()!!.findViewById(R.id.spinner_county) as Spinner)
                  .setSelection(countyPosition)
              // Once this value is non-empty, later province changes take the else branch instead
              // of restoring.
              controller.countyCode = controller.adapterCounty.getItem(countyPosition).value
            }, 200)
          }, 200)
        } else {
          (controller.findViewById(R.id.spinner_city) as Spinner).setSelection(0)
          // After the first load, a province change shows its first city and that city's first
          // county.
          controller.adapterCounty.setData(t[0].children)
          controller.countyCode = controller.adapterCounty.getItem(0).value
        }
      }
    }
  }

  /**
   * Every selection, including one made with setSelection, starts a new LoadChildrenTask.
   */
  private inner class SpinnerProvinceListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      LoadChildrenTask(this@AddressEditAct, position).execute()
    }
  }

  private inner class SpinnerCityListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // Swaps in the chosen city's counties and resets the county to the first entry; on an empty
      // list getItem gives a blank AddressArea.
      adapterCounty.setData(adapterCity.getItem(position).children)
      (findViewById(R.id.spinner_county) as Spinner).setSelection(0)
      countyCode = adapterCounty.getItem(0).value
    }
  }

  private inner class SpinnerCountyListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      countyCode = adapterCounty.getItem(position).value
    }
  }

  /**
   * Inner so it can use the activity's layoutInflater; setData swaps the list reference and
   * notifies the spinner.
   */
  internal inner class AreaAdapter : BaseAdapter() {
    var dataList: List<AddressArea> = ArrayList()

    fun setData(d: List<AddressArea>) {
      dataList = d
      notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      val v: View
      val holder: ViewHolder
      // New rows get a ViewHolder stored in the tag, and recycled rows reuse it.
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
      // With no data a fresh AddressArea is returned, so listeners that call getItem(0) before
      // loading get a default instead of an index error.
      return if (dataList.isEmpty()) {
        AddressArea()
      } else {
        dataList[position]
      }
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getCount(): Int {
      return if (dataList.isEmpty()) {
        0
      } else {
        dataList.size
      }
    }

    inner class ViewHolder(v: View) {
      var text: TextView

      init {
        text = v.findViewById(android.R.id.text1) as TextView
      }
    }
  }
}
