/*
 * Shows the shopping cart as a list and keeps it in step with the server through background
 * ApiTask subclasses that call ShopApi. The list reloads on view creation, on pull-to-refresh, on
 * any CartEvent from the EventBus, and after a delete. The select, count and select-all tasks edit
 * the adapter's rows in place and then call freshTotalPrice, which derives the total, the
 * select-all box and the order button from those rows. startLoad and stopLoad wrap each of these
 * single-action tasks with a progress bar and a disabled order button, while LoadCartTask uses the
 * refresh spinner instead.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Cart
import com.zalrito.joujou.models.event.CartEvent
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shorthand for view!!, so it throws a NullPointerException when the fragment has no view; callers
 * use it only where the view exists or after checking view first.
 */
private fun Fragment.requireView() = view!!

class CartFg: Fragment() {
    /**
     * The fragment keeps the cart only in this adapter's data list, which the tasks edit in place
     * and freshTotalPrice reads.
     */
    private val adapterCart = CartAdapter()

    /**
     * Binds one Cart to a row_cart row; being inner, it can hand the fragment to the tasks and get
     * a context for Glide.
     */
    inner class CartAdapter: BaseQuickAdapter<Cart, BaseViewHolder>(R.layout.row_cart, null) {
        override fun convert(helper: BaseViewHolder, cart: Cart) {
            helper.setText(R.id.text_goods_name, cart.goodsLabel)
                .setText(R.id.text_spec_name, cart.specLabel)
                .setText(R.id.text_pay_price, String.format("￥%.2f", cart.payPrice))
                .setText(R.id.text_cart_count, ""+cart.count)

            // The box shows the stored flag; the data flag itself changes only when SelectTask
            // succeeds and the row is rebound.
            helper.getView<CheckBox>(R.id.check_cart).isChecked = cart.selected
            helper.getView<CheckBox>(R.id.check_cart).setOnClickListener {
                // cart.selected is the state before the click, which SelectTask sends inverted;
                // the row is found again later by cartID.
                SelectTask(this@CartFg, helper.adapterPosition, cart.cartID, cart.selected).execute()
            }
            Glide.with(requireContext()).load(cart.zoomImg).into(helper.getView<ImageView>(R.id.img_cart))
            helper.getView<ImageView>(R.id.btn_add).setOnClickListener {
                CountTask(this@CartFg, helper.adapterPosition, cart.cartID, true).execute()
            }
            // A decrement is sent only while the count is above 1, so this button never takes a
            // row below 1; removing a row goes through the long-press dialog.
            helper.getView<ImageView>(R.id.btn_sub).setOnClickListener {
                if (cart.count > 1) {
                    CountTask(this@CartFg, helper.adapterPosition, cart.cartID, false).execute()
                }
            }
        }
    }

    /**
     * Every task holds the fragment weakly, so a pending request does not keep a destroyed
     * fragment alive. Each step is skipped once the reference is cleared, and a result is dropped
     * once the fragment's view is gone.
     */
    private class LoadCartTask(controller: CartFg): ApiTask<List<Cart>>(controller.requireContext(), "") {
        private val weakController: WeakReference<CartFg> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            // Turns the spinner on only if the view exists and it is not already spinning, as it
            // is after a pull gesture, where SwipeRefreshLayout sets it itself.
            if ((null != weakController.get()) &&
                (null != weakController.get()!!.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)) &&
                (false == weakController.get()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)) {
                weakController.get()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            }
        }

        /**
         * With the fragment gone no request is made and null is returned; onPostExecute then stops
         * at the same check.
         */
        override fun doInBackground(): List<Cart>? {
            return if (null != weakController.get()) {
                ShopApi.getInstance().carts()
            } else {
                null
            }
        }

        override fun onPostExecute(result: List<Cart>?) {
            super.onPostExecute(result)

            if (null == weakController.get()) {
                return
            }
            val controller = weakController.get()!!

            // Stops when the view is gone, e.g. after onDestroyView while the fragment object is
            // still alive.
            if (null == controller.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)) {
                return
            }
            controller.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            // On error the old rows stay and only the spinner stops. setNewData replaces the whole
            // list, which is why the other tasks look rows up by cartID.
            if (!isError()) {
                controller.adapterCart.setNewData(result)
                controller.freshTotalPrice()
            }
        }
    }

    /**
     * Sends one +1 or -1 for a cart row and mirrors the change locally instead of reloading the
     * cart.
     */
    private class CountTask(controller: CartFg, val position: Int, val cartID: Long, val isAdd: Boolean): ApiTask<Unit>(controller.requireContext(), "") {
        private val weakController: WeakReference<CartFg> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if (null != weakController.get()) {
                weakController.get()!!.startLoad()
            }
        }

        /**
         * Always returns null; success or failure is read through isError() in onPostExecute.
         */
        override fun doInBackground(): Unit? {
            if (null != weakController.get()) {
                if (isAdd) {
                    ShopApi.getInstance().cartAddCount(cartID)
                } else {
                    ShopApi.getInstance().cartSubCount(cartID)
                }
            }
            return null
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            // Returns when the fragment or its view is gone, since stopLoad and freshTotalPrice
            // both call requireView.
            if (null == weakController.get()?.view) {
                return
            }
            val controller = weakController.get()!!
            controller.stopLoad()

            // The list may have been reloaded while the request ran, so the row is found again by
            // its cart id.
            val position = controller.adapterCart.data.indexOfFirst { it.cartID == cartID }
            // indexOfFirst gives -1 when a reload has dropped the row, and then nothing is changed
            // locally.
            if (!isError() && position >= 0) {
                if (isAdd) {
                    controller.adapterCart.data[position].count += 1
                } else {
                    controller.adapterCart.data[position].count -= 1
                }
                // A count change also marks the row selected, e.g. count 2 unselected becomes
                // count 3 selected and now adds to the total.
                controller.adapterCart.data[position].selected = true
                controller.adapterCart.notifyItemChanged(position)
                controller.freshTotalPrice()
            }
        }
    }

    /**
     * The server gets the opposite of selected (select when it was false), and on success the row
     * takes that opposite value.
     */
    private class SelectTask(controller: CartFg, val position: Int, val cartID: Long, val selected: Boolean): ApiTask<Unit>(controller.requireContext(), "") {
        private val weakController: WeakReference<CartFg> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if (null != weakController.get()) {
                weakController.get()!!.startLoad()
            }
        }

        override fun doInBackground(): Unit? {
            if (null != weakController.get()) {
                if (!selected) {
                    ShopApi.getInstance().cartSelect(cartID)
                } else {
                    ShopApi.getInstance().cartUnSelect(cartID)
                }
            }
            return null
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            if (null == weakController.get()?.view) {
                return
            }
            val controller = weakController.get()!!
            controller.stopLoad()

            val position = controller.adapterCart.data.indexOfFirst { it.cartID == cartID }
            if (!isError() && position >= 0) {
                controller.adapterCart.data[position].selected = !selected
                controller.adapterCart.notifyItemChanged(position)
                controller.freshTotalPrice()
            }
        }
    }

    /**
     * doSelect is the check_all box's state after the click; on success every row is set to it and
     * the whole list is redrawn.
     */
    private class SelectAllTask(controller: CartFg, val doSelect: Boolean): ApiTask<Unit>(controller.requireContext(), "") {
        private val weakController: WeakReference<CartFg> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if (null != weakController.get()) {
                weakController.get()!!.startLoad()
            }
        }

        override fun doInBackground(): Unit? {
            if (null != weakController.get()) {
                if (doSelect) {
                    ShopApi.getInstance().cartSelectAll()
                } else {
                    ShopApi.getInstance().cartUnSelectAll()
                }
            }
            return null
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            if (null == weakController.get()?.view) {
                return
            }
            val controller = weakController.get()!!
            controller.stopLoad()

            if (!isError()) {
                for (cart in controller.adapterCart.data) {
                    cart.selected = doSelect
                }
                controller.adapterCart.notifyDataSetChanged()
                controller.freshTotalPrice()
            }
        }
    }

    /**
     * A positive cartID deletes one row, and any other value empties the cart; on success the list
     * is reloaded from the server.
     */
    private class DeleteTask(controller: CartFg, val cartID: Long): ApiTask<Unit>(controller.requireContext(), "") {
        private val weakController: WeakReference<CartFg> = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if (null != weakController.get()) {
                weakController.get()!!.startLoad()
            }
        }

        override fun doInBackground(): Unit? {
            if (null != weakController.get()) {
                // a non-positive id empties the whole cart
                if (cartID > 0) {
                    ShopApi.getInstance().cartDelete(cartID)
                } else {
                    ShopApi.getInstance().cartDeleteAll()
                }
            }
            return null
        }

        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)

            if (null == weakController.get()?.view) {
                return
            }
            val controller = weakController.get()!!
            controller.stopLoad()

            if (!isError()) {
                // The reload runs after stopLoad, and LoadCartTask shows its own refresh spinner
                // instead of the progress bar.
                LoadCartTask(controller).execute()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered from onCreate to onDestroy, wider than the view's life, so a CartEvent can
        // arrive with no view and LoadCartTask then skips its view steps.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_cart, container, false)
    }

    /**
     * Delivered on the main thread; any CartEvent, whatever it holds, triggers a full reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCartEvent(event: CartEvent) {
        LoadCartTask(this).execute()
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_cart).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_cart).adapter = adapterCart
        // Shown by the adapter in place of rows while the cart list is empty.
        adapterCart.emptyView = layoutInflater.inflate(R.layout.layout_empty_cart, requireView().findViewById<RecyclerView>(R.id.recycler_cart), false)
        // Opens the goods page for the tapped row's goodsID.
        adapterCart.setOnItemClickListener { adapter, view, position ->
            val item = adapterCart.getItem(position)!!
            GoodsAct.launch(requireContext(), item.goodsID)
        }
        // The listener returns showDeleteDialog's true, so the long press counts as consumed.
        adapterCart.setOnItemLongClickListener { adapter, child, position ->
            val item = adapterCart.getItem(position)!!
            showDeleteDialog(item.cartID)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            LoadCartTask(this).execute()
        }
        // consumes clicks on the bottom bar without doing anything
        requireView().findViewById<LinearLayout>(R.id.ll_operate).setOnClickListener {
        }
        requireView().findViewById<CheckBox>(R.id.check_all).setOnClickListener {
            // Read inside the click handler, after the CheckBox has toggled itself, so it is the
            // state the user wants applied.
            SelectAllTask(this, requireView().findViewById<CheckBox>(R.id.check_all).isChecked).execute()
        }
        requireView().findViewById<Button>(R.id.btn_order).setOnClickListener {
            OrderConfirmAct.launch(requireContext())
        }

        // First load of the cart once the list and listeners are ready.
        LoadCartTask(this).execute()
    }

    /**
     * The filter lambda also records whether any row is unselected and whether any is selected;
     * the loop then sums payPrice × count over selected rows. Example: (5.00 × 2, selected) and
     * (3.00 × 1, unselected) give 10.00, check_all off and the order button on.
     */
    private fun freshTotalPrice() {
        var totalPrice = 0.0f
        var isAllSelect = true
        var hasSelected = false
        for (cart in adapterCart.data.filter {
            if (false == it.selected) {
                isAllSelect = false
            }
            if (it.selected) {
                hasSelected = true
            }
            it.selected }) {
            totalPrice += cart.payPrice * cart.count
        }
        requireView().findViewById<TextView>(R.id.text_total_price).text = String.format("合计：￥%.2f", totalPrice)

        // With no rows the loop never clears isAllSelect, so it is forced off here.
        if (adapterCart.data.isEmpty()) {
            isAllSelect = false
        }
        requireView().findViewById<CheckBox>(R.id.check_all).isChecked = isAllSelect
        // On the success paths this runs after stopLoad, so it decides whether the order button
        // ends up enabled.
        requireView().findViewById<Button>(R.id.btn_order).isEnabled = hasSelected
    }

    /**
     * Dispatches on the chosen item's label text: the first label deletes this row, the second
     * passes id 0, which DeleteTask treats as emptying the cart. It always returns true so it can
     * serve as the long-click result.
     */
    private fun showDeleteDialog(cartID: Long): Boolean {
        MaterialDialog.Builder(requireContext())
            .title("操作")
            .items("删除当前商品", "清空购物车").itemsCallback { dialog, itemView, position, text ->
                if (text == "删除当前商品") {
                    DeleteTask(this, cartID).execute()
                } else if (text == "清空购物车") {
                    DeleteTask(this, 0).execute()
                }
            }.show()
        return true
    }

    /**
     * Blocks ordering and shows the progress bar while a select, count, select-all or delete
     * request is in flight.
     */
    private fun startLoad() {
        requireView().findViewById<Button>(R.id.btn_order).isEnabled = false
        requireView().findViewById<ProgressBar>(R.id.progress_view).visibility = View.VISIBLE
    }

    /**
     * Enables the order button with no check of the selection; where freshTotalPrice follows, it
     * sets the final state.
     */
    private fun stopLoad() {
        requireView().findViewById<Button>(R.id.btn_order).isEnabled = true
        requireView().findViewById<ProgressBar>(R.id.progress_view).visibility = View.GONE
    }
}
