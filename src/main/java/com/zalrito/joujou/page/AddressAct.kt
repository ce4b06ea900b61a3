/*
 * Shows the user's saved addresses in a pull-to-refresh list. Depending on the isPick extra, a tap
 * either returns the address to the caller or opens a dialog to set it as default, edit it or
 * delete it. Loading, set-default and delete each run as an ApiTask subclass that holds the
 * activity only through a WeakReference. The list reloads on create, on pull-to-refresh and on
 * every AddressEvent from EventBus; the set-default and delete tasks never reload it themselves.
 * EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.zalrito.joujou.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Address
import com.zalrito.joujou.models.event.AddressEvent
import com.zalrito.joujou.net.AddressApi
import com.zalrito.joujou.net.api.ApiTask
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.act_address.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddressAct : BaseAct() {

    /**
     * Read from the "isPick" extra in onNewIntent; when true, a tap returns the address as the
     * activity result instead of opening the action dialog.
     */
    private var isPick: Boolean = false
    private val context: Context = this@AddressAct

    private val adapter = AddressAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_address)
        showBackBtn()

        EventBus.getDefault().register(this)

        // Calling onNewIntent directly reads isPick from the launching intent through the same
        // path used for later intents, before any click listener is attached.
        onNewIntent(intent)

        swipe_refresh.setOnRefreshListener { LoadTask(this@AddressAct).execute() }

        adapter.setOnItemClickListener { _, _, position ->
            if (isPick) {
                val address = adapter.getItem(position)!!
                pickAddress(address)
            } else {
                val address = adapter.getItem(position)!!
                showAddressDialog(address)
            }
        }
        // A long press always opens the action dialog, even in pick mode; the lambda's result
        // comes from showAddressDialog, which returns true.
        adapter.setOnItemLongClickListener { _, _, position ->
            val address = adapter.getItem(position)!!
            showAddressDialog(address)
        }
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter

        LoadTask(this@AddressAct).execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddressEvent(event: AddressEvent) {
        LoadTask(this@AddressAct).execute()
    }

    private fun pickAddress(address: Address) {
        setResult(Activity.RESULT_OK, Intent().putExtra(KEY_ADDRESS_DATA, address))
        finish()
    }

    /**
     * The chosen item is dispatched by comparing its text, so the labels in the arrays and in the
     * when branches must stay identical. A default address gets only the two items without
     * "设为默认地址".
     */
    private fun showAddressDialog(address: Address): Boolean {
        val items = when {
            address.isDefault -> arrayOf<CharSequence>("编辑", "删除")
            else -> arrayOf<CharSequence>("设为默认地址", "编辑", "删除")
        }
        MaterialDialog.Builder(context)
                .title("操作")
                .items(*items)
                .itemsCallback { _, _, _, text ->
                    when {
                        text == "设为默认地址" -> SetDefaultTask(this@AddressAct, address.addressID).execute()
                        text == "编辑" -> AddressEditAct.launch(context, address)
                        text == "删除" -> showDeleteDialog(address)
                        else -> {
                        }
                    }
                }
                .show()
        return true
    }

    /**
     * The positive button is the cancel label and the negative button is delete, so only
     * onNegative starts DeleteTask and the positive button triggers nothing else.
     */
    private fun showDeleteDialog(address: Address) {
        MaterialDialog.Builder(context)
                .title("提示")
                .content("确定要删除地址 ${address.address} 吗？")
                .positiveText("取消")
                .negativeText("删除")
                .negativeColorRes(R.color.text_secondary)
                .onNegative { dialog: MaterialDialog, which: DialogAction -> DeleteTask(this@AddressAct, address.addressID).execute() }
                .show()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Throws if the intent is null; a missing extra falls back to false, which means browse
        // mode.
        isPick = intent!!.getBooleanExtra("isPick", false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_address_add -> {
                AddressAddAct.launch(context)
                return true
            }
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_address, menu)
        return true
    }

    /**
     * Back, including the home button routed here, always reports RESULT_CANCELED, so a
     * launchForResult caller gets a cancel unless pickAddress ran first.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private inner class AddressAdapter : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.row_address, null) {
        override fun convert(helper: BaseViewHolder, address: Address) {
            // The "【默认】" prefix appears only when isDefault is true, so a non-default row starts
            // directly with the recipient label.
            helper.setText(R.id.txt_address,
                    "" + (if (address.isDefault) "【默认】" else "") + " 收货人：" + address.contact)
                    .setText(R.id.txt_mobile, address.mobileNumber)
                    .setText(R.id.txt_detail, "收货地址：" + address.provinceName + address.cityName + address.countyName + address.address)
        }
    }

    /**
     * onPreExecute turns on the refresh indicator, doInBackground skips the request and returns
     * null once the activity is gone, and onPostExecute turns the indicator off.
     */
    private class LoadTask(controller: AddressAct) : ApiTask<List<Address>>(controller.context, "") {

        private val weakController: WeakReference<AddressAct> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()

            // The isRefreshing check leaves the indicator alone when a pull-to-refresh gesture has
            // already shown it.
            if (weakController.get() != null && weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null && !weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing) {
                weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            }
        }

        override fun doInBackground(): List<Address>? {

            return when {
                weakController.get() == null -> null
                else -> AddressApi.getInstance().addresses()
            }
        }

        override fun onPostExecute(addresses: List<Address>?) {
            super.onPostExecute(addresses)
            if (weakController.get() != null) {
                weakController.get()!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false

                // When isError() is true, the previous list stays on screen and only the indicator
                // is cleared.
                if (!this.isError()) {
                    weakController.get()!!.adapter.setNewData(addresses)
                }
            }
        }
    }

    /**
     * Sends the set-default request only while the activity is still referenced; it returns null
     * and never touches the adapter.
     */
    private class SetDefaultTask internal constructor(controller: AddressAct, val addressID: Long) : ApiTask<Void>(controller.context, "设置默认地址中……") {

        private val weakController: WeakReference<AddressAct> = WeakReference(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() != null) {
                AddressApi.getInstance().default(addressID)
            }
            return null
        }
    }

    /**
     * Sends the delete request only while the activity is still referenced; like SetDefaultTask,
     * it leaves the adapter unchanged.
     */
    private class DeleteTask internal constructor(controller: AddressAct, val addressID: Long) : ApiTask<Void>(controller.context, "删除地址中……") {

        private val weakController: WeakReference<AddressAct> = WeakReference(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() != null) {
                AddressApi.getInstance().delete(addressID)
            }
            return null
        }
    }

    companion object {
        /**
         * Key of the Address extra that pickAddress puts in the result Intent.
         */
        val KEY_ADDRESS_DATA = "address"

        /**
         * Opens the list in browse mode, where taps open the action dialog and no result is
         * delivered.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, AddressAct::class.java)
                    .putExtra("isPick", false))
        }

        /**
         * Opens pick mode; the picked address comes back with RESULT_OK under KEY_ADDRESS_DATA,
         * and back gives RESULT_CANCELED.
         */
        fun launchForResult(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, AddressAct::class.java).putExtra("isPick", true), requestCode)
        }
    }
}
