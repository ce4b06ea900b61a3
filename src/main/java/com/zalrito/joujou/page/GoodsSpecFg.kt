/*
 * Shows a bottom-sheet dialog where the user picks one item from each spec group and a quantity,
 * then either just closes, adds to the cart in a background task, or opens immediate checkout. The
 * companion functions build the dialog with the goods and an operate value in its arguments.
 * onCreate reads those before onViewCreated wires the views. Each tap on a spec item sets
 * checkItem on goods.specs, redraws the list and calls freshSpecs. freshSpecs either fills
 * needSelectItems with a prompt, which blocks the plus, minus and confirm buttons, or finds the
 * matching GoodsSpec and updates spec, price, stock and count.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.GoodsSpec
import com.zalrito.joujou.models.Spec
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.SpecPickEvent
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.liangfeizc.flowlayout.FlowLayout

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus

class GoodsSpecFg : DialogFragment() {
    companion object {
        /**
         * The three OPERATE values are stored under the "operate" argument and matched again in
         * the confirm handler.
         */
        val OPERATE_PICK = "pick"//选择规格，返回数据
        val OPERATE_CART = "cart"//加入购物车
        val OPERATE_IMMEDIATELY = "immediately"//立即购买
        /**
         * Uses the VIP price when UserProfile.isVip() and the shop price otherwise, and scans
         * every spec for the lowest and highest. For example, shop prices 10, 12.5 and 10 give
         * "￥10.00-12.50". Without specs, or with an empty spec list, the goods-level price is
         * shown.
         */
        fun minAndMaxPriceStr(goods: Goods): String {
            val isVip = UserProfile.isVip()
            return if (goods.hasSpec && goods.goodsSpecs.isNotEmpty()) {
                // Seeding min and max from the first spec avoids a sentinel value; the loop then
                // visits index 0 again, which changes nothing.
                var min = if (isVip) goods.goodsSpecs[0].vipPrice else goods.goodsSpecs[0].shopPrice
                var max = min
                goods.goodsSpecs.forEach {
                    val price = if (isVip) it.vipPrice else it.shopPrice
                    if (price < min)
                        min = price
                    if (price > max) {
                        max = price
                    }
                }

                // Exact equality decides between a single price and a range.
                if (min == max)
                    String.format("￥%.2f", min)
                else
                    String.format("￥%.2f-%.2f", min, max)
            } else
                String.format("￥%.2f", if (isVip) goods.vipPrice else goods.shopPrice)
        }

        /**
         * Same scan as minAndMaxPriceStr but over marketPrice, whatever the user's VIP status.
         */
        fun minAndMaxMarketPriceStr(goods: Goods): String {
            return if (goods.hasSpec && goods.goodsSpecs.isNotEmpty()) {
                var min = goods.goodsSpecs[0].marketPrice
                var max = min
                goods.goodsSpecs.forEach {
                    val price = it.marketPrice
                    if (price < min)
                        min = price
                    if (price > max) {
                        max = price
                    }
                }

                if (min == max)
                    String.format("￥%.2f", min)
                else
                    String.format("￥%.2f-%.2f", min, max)
            } else
                String.format("￥%.2f", goods.marketPrice)
        }

        /**
         * Always reads vipPrice, whether or not the current user is a VIP.
         */
        fun minAndMaxSpecialPriceStr(goods: Goods): String {
            return if (goods.hasSpec && goods.goodsSpecs.isNotEmpty()) {
                var min = goods.goodsSpecs[0].vipPrice
                var max = min
                goods.goodsSpecs.forEach {
                    val price = it.vipPrice
                    if (price < min)
                        min = price
                    if (price > max) {
                        max = price
                    }
                }

                if (min == max)
                    String.format("￥%.2f", min)
                else
                    String.format("￥%.2f-%.2f", min, max)
            } else
                String.format("￥%.2f", goods.vipPrice)
        }

        /**
         * showPick, show and showImmediately differ only in the operate value; all three use the
         * tag "specDialog".
         */
        fun showPick(manager: FragmentManager, goods: Goods) {
            val b = Bundle()
            b.putParcelable("goods", goods)
            b.putString("operate", OPERATE_PICK)
            val dialog = GoodsSpecFg()
            dialog.arguments = b
            dialog.show(manager, "specDialog")
        }

        fun show(manager: FragmentManager, goods: Goods) {
            val b = Bundle()
            b.putParcelable("goods", goods)
            b.putString("operate", OPERATE_CART)
            val dialog = GoodsSpecFg()
            dialog.arguments = b
            dialog.show(manager, "specDialog")
        }

        fun showImmediately(manager: FragmentManager, goods: Goods) {
            val b = Bundle()
            b.putParcelable("goods", goods)
            b.putString("operate", OPERATE_IMMEDIATELY)
            val dialog = GoodsSpecFg()
            dialog.arguments = b
            dialog.show(manager, "specDialog")
        }

        //检查是否还有库存
        fun hasRemain(context: Context, goods: Goods): Boolean {
            // A total of zero or less counts as out of stock, and a short toast is shown before
            // returning false.
            return if (totalRemain(goods) < 1) {
                Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
                false
            } else
                true
        }

        /**
         * With specs, stock is the sum over goodsSpecs, so counts 3, 0 and 5 give 8 and an empty
         * list gives 0. Otherwise the goods-level count is used.
         */
        fun totalRemain(goods: Goods): Int {
            return if (goods.hasSpec) {
                goods.goodsSpecs.sumBy { it.remainCount }
            } else {
                goods.remainCount
            }
        }
    }

    /**
     * Both fields are assigned in onCreate; spec is only assigned and only read when goods.hasSpec
     * is true.
     */
    private lateinit var goods: Goods
    private lateinit var spec: GoodsSpec
    private var operate: String = ""
    private val adapterSpec = SpecAdapter()
    /**
     * Empty once every spec group has a picked item; otherwise it holds the prompt naming the
     * unpicked groups.
     */
    private var needSelectItems = ""

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.findViewById<ImageView>(R.id.img_close).setOnClickListener { dismiss() }
        // Until a full combination is picked, the header shows the price range and the total stock
        // across all specs.
        Glide.with(context).load(goods.zoomImg).into(this.view.findViewById<ImageView>(R.id.img_goods))
        this.view.findViewById<TextView>(R.id.text_price).text = minAndMaxPriceStr(goods)
        this.view.findViewById<TextView>(R.id.text_remain).text = "库存${totalRemain(goods)}件"

        // freshSpecs runs once here so any checkItem already set on the specs is applied and the
        // prompt is filled in.
        if (goods.hasSpec && goods.specs.isNotEmpty()) {
            this.view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
            this.view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapterSpec
            adapterSpec.setNewData(goods.specs)
            freshSpecs()
        }

        this.view.findViewById<ImageView>(R.id.img_add).setOnClickListener {
            // The plus, minus and confirm buttons all refuse to act while a spec group is still
            // unpicked, and show the prompt instead.
            if (goods.hasSpec && needSelectItems.trim().isNotEmpty()) {
                Toast.makeText(context, needSelectItems, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The count is read back from the text view. It only grows while below the stock of
            // the chosen spec, or of the goods when there are no specs, so at count 3 and stock 3
            // nothing changes.
            val count = this.view.findViewById<TextView>(R.id.text_count).text.toString().trim().toInt()
            val remain = if (goods.hasSpec) spec.remainCount else goods.remainCount
            if (count < remain) {
                this.view.findViewById<TextView>(R.id.text_count).text = "${count + 1}"
            }
        }

        this.view.findViewById<ImageView>(R.id.img_less).setOnClickListener {
            if (goods.hasSpec && needSelectItems.trim().isNotEmpty()) {
                Toast.makeText(context, needSelectItems, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val count = this.view.findViewById<TextView>(R.id.text_count).text.toString().trim().toInt()
            // The count never drops below 1.
            if (count > 1) {
                this.view.findViewById<TextView>(R.id.text_count).text = "${count - 1}"
            }
        }

        this.view.findViewById<TextView>(R.id.text_confirm).setOnClickListener {
            if (goods.hasSpec && needSelectItems.trim().isNotEmpty()) {
                Toast.makeText(context, needSelectItems, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val count = this.view.findViewById<TextView>(R.id.text_count).text.toString().trim().toInt()
            // Spec ID 0 is sent when the goods have no specs. The pick mode only closes the dialog
            // because the chosen spec was already posted as a SpecPickEvent in freshSpecs. The
            // cart mode leaves closing to AddCartTask, which does so only after success.
            when (operate) {
                OPERATE_PICK -> dismiss()
                OPERATE_CART -> AddCartTask(this, goods.goodsID, if (goods.hasSpec) spec.specID else 0, count).execute()
                OPERATE_IMMEDIATELY -> {
                    OrderConfirmAct.launchImmediately(context, goods.goodsID, if (goods.hasSpec) spec.specID else 0, count)
                    dismiss()
                }
                else -> Toast.makeText(context, "未知操作类型", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun freshSpecs() {
        // Reset first so a complete pick clears any earlier prompt.
        needSelectItems = ""
        val pick = ArrayList<String>()
        var notPick = ""
        // Picked items are collected in spec-group order, and each unpicked group's label is
        // appended with a leading space.
        goods.specs.forEach {
            val label = it.label
            val picked = it.checkItem
            if (picked.isNullOrEmpty()) {
                notPick += " $label"
            } else
                pick.add(picked)
        }
        // Returning here leaves spec, price, stock and count as they were before this tap.
        if (notPick.trim().isNotEmpty()) {
            needSelectItems = "请选择 $notPick"
            view.findViewById<TextView>(R.id.text_spec).text = needSelectItems
            return
        }
        // If several goodsSpecs match, each overwrites spec in turn and the last one wins. If none
        // match, nothing below runs and text_spec keeps its previous text.
        val filter = goods.goodsSpecs.filter { isSameSpec(pick, it.label) }
        filter.forEach { spec ->
            this.spec = spec
            // An event is posted for every match, not just once per call.
            EventBus.getDefault().post(SpecPickEvent(this.spec))
            view.findViewById<TextView>(R.id.text_price).text = String.format("￥%.2f", if (UserProfile.isVip()) spec.vipPrice else spec.shopPrice)
            view.findViewById<TextView>(R.id.text_remain).text = "库存${spec.remainCount}件"
            // A count above the new spec's stock drops to that stock, but never below 1.
            val count = view.findViewById<TextView>(R.id.text_count).text.toString().trim().toInt()
            // For example, count 5 with stock 2 becomes 2, and any count with stock 0 becomes 1.
            view.findViewById<TextView>(R.id.text_count).text = "${Math.max(1, Math.min(count, spec.remainCount))}"
            var str = ""
            pick.forEach {
                str += " $it"
            }
            view.findViewById<TextView>(R.id.text_spec).text = "已选：“$str”"
        }
    }

    /**
     * The label is split on "_" and compared as sets in the same order. Picks ["Red", "L"] against
     * "L_Red" both sort to [L, Red] and match, while "Red_L_X" fails on size. An empty pick list
     * or an empty or null label never matches.
     */
    private fun isSameSpec(spec1s: List<String>, spec2: String?): Boolean {
        if (spec1s.isEmpty())
            return false
        if (spec2.isNullOrEmpty())
            return false
        val spec2s = spec2.trim().split("_")
        if (spec1s.size != spec2s.size)
            return false
        // compare regardless of the order of the items
        val sorted1s = spec1s.map { it.trim() }.sorted()
        val sorted2s = spec2s.map { it.trim() }.sorted()
        sorted1s.indices.forEach {
            if (sorted1s[it] != sorted2s[it]) {
                return false
            }
        }
        return true
    }

    /**
     * Arguments are read here, before onViewCreated uses goods. spec defaults to the first
     * goodsSpec so it holds a value before the user completes a pick.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomDialog)
        goods = arguments.getParcelable("goods")
        if (goods.hasSpec)
            spec = goods.goodsSpecs[0]
        operate = arguments.getString("operate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_goods_spec, container, true)
    }

    /**
     * The window is sized here rather than in onCreateDialog: full width, pinned to the bottom,
     * with a transparent background so the layout's own background shows.
     */
    override fun onStart() {
        super.onStart()
        dialog.window.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window.attributes.gravity = Gravity.BOTTOM
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Together with isCancelable in onCreate, this lets both back and an outside touch close the
     * dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /**
     * One row per spec group. Each bind clears and rebuilds the flow layout's item views, checking
     * the item equal to that group's checkItem.
     */
    internal inner class SpecAdapter : BaseQuickAdapter<Spec, BaseViewHolder>(R.layout.row_goods_spec, null) {
        override fun convert(helper: BaseViewHolder, spec: Spec) {
            helper.setText(R.id.text_spec_label, spec.label)
            val flowLayout = helper.getView<FlowLayout>(R.id.flow_layout)
            flowLayout.removeAllViews()
            spec.items.forEach { itemText ->
                val item = layoutInflater.inflate(R.layout.row_goods_spec_label, flowLayout, false)
                val textItem: CheckedTextView = item.findViewById(R.id.text_item)
                textItem.isChecked = itemText == spec.checkItem
                textItem.text = itemText
                textItem.setOnClickListener {
                    // adapterPosition indexes goods.specs directly, which holds because that same
                    // list was passed to setNewData. notifyDataSetChanged redraws the check marks
                    // and freshSpecs recomputes the selection.
                    goods.specs[helper.adapterPosition].checkItem = itemText
                    notifyDataSetChanged()
                    freshSpecs()
                }
                flowLayout.addView(item)
            }
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending request does not keep a closed
     * dialog alive.
     */
    private class AddCartTask(controller: GoodsSpecFg, val goodsID: Long, val specID: Long, val count: Int) : ApiTask<Void>(controller.context, "正在添加到购物车……") {

        private val weakController: WeakReference<GoodsSpecFg> = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            // When the fragment has already been collected, the cart call is skipped.
            if (weakController.get() != null) {
                ShopApi.getInstance().cartAdd(goodsID, specID, count)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // The success toast and dismiss happen only when no error is flagged and the fragment
            // is still reachable.
            if (!isError && weakController.get() != null) {
                Toast.makeText(weakController.get()!!.context, "添加成功", Toast.LENGTH_SHORT).show()
                weakController.get()!!.dismiss()
            }
        }
    }
}
