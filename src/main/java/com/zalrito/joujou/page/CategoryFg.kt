/*
 * Shows a two-pane category browser: a left list of top-level categories, and a right list of
 * their subcategories, each with a three-column grid of leaf categories. Once the view exists,
 * TopTask fetches the top list. initTop then marks the first entry picked, fills the left pane and
 * starts a ChildrenTask for that entry, and initChildren fills the right pane with the reply. The
 * isPick flag on the left-pane items is the shared state: OneAdapter sets it on tap and draws the
 * highlight from it, and ChildrenTask checks it to drop replies for rows that are no longer
 * picked.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Category
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

class CategoryFg : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_category, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is non-null here because onCreateView has just returned the inflated layout.
        val oneRecycler = getView()!!.findViewById<RecyclerView>(R.id.recycler_one)
        val twoRecycler = getView()!!.findViewById<RecyclerView>(R.id.recycler_two)
        oneRecycler.layoutManager = LinearLayoutManager(context)
        oneRecycler.adapter = oneAdapter
        twoRecycler.layoutManager = LinearLayoutManager(context)
        twoRecycler.adapter = twoAdapter
        getView()!!.findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            SearchAct.launch(context)
        }
        // Loading runs on every view creation, so a view rebuilt from the back stack fetches the
        // top list again.
        TopTask(this).execute()
    }

    private fun initTop(categories:List<Category>) {
        // The first row is flagged before setNewData so the first bind draws its highlight. The
        // child request below uses the same ID, so ChildrenTask's pick check accepts its reply.
        categories[0].isPick = true
        oneAdapter.setNewData(categories)
        ChildrenTask(this,categories[0].categoryID).execute()
    }

    private fun initChildren(categories:List<Category>) {
        twoAdapter.setNewData(categories)
    }

    /**
     * ChildrenTask reads this adapter's data to decide whether a reply still matches the picked
     * row.
     */
    val oneAdapter = OneAdapter()
    inner class OneAdapter() : BaseQuickAdapter<Category,BaseViewHolder>(R.layout.row_category_one){
        override fun convert(helper: BaseViewHolder, category: Category) {
            helper.setText(R.id.text_one,category.label)
            helper.getView<View>(R.id.text_one).setOnClickListener {
                // Each tap starts a new request, even on the row already picked. Only the response
                // for the row picked last fills the right pane.
                ChildrenTask(this@CategoryFg,category.categoryID).execute()
                //更改选中项
                for (category in oneAdapter.data) {
                    category.isPick = false
                }
                // adapterPosition is read at tap time, not captured at bind, so the flag goes on
                // the row's current index.
                oneAdapter.data[helper.adapterPosition].isPick = true
                // A full refresh rebinds every row, which hides the old row's highlight and shows
                // the new one.
                notifyDataSetChanged()
            }
            helper.getView<View>(R.id.ll_background).visibility =  //若选中，则显示边栏（作为背景）
                    if (category.isPick) View.VISIBLE else View.GONE
        }
    }

    private val twoAdapter = TwoAdapter()
    inner class TwoAdapter : BaseQuickAdapter<Category,BaseViewHolder>(R.layout.row_category_two){
        override fun convert(helper: BaseViewHolder, category: Category) {
            helper.setText(R.id.text_two,category.label)
            // A new grid adapter and GridLayoutManager are made on each bind, so a recycled row
            // shows only this category's childrens.
            val threeAdapter = ThreeAdapter()
            helper.getView<RecyclerView>(R.id.recycler_three).apply {
                layoutManager = GridLayoutManager(this@CategoryFg.context,3)
                adapter = threeAdapter
            }
            threeAdapter.setNewData(category.childrens)
            // The listener captures the threeAdapter made for this bind, so position indexes this
            // row's own children.
            threeAdapter.setOnItemClickListener{adapter,view,position ->
                //点击时进入该种类商品列表
                GoodsListAct.launchByCategory(
                        this@CategoryFg.context,
                        threeAdapter.getItem(position)!!.categoryID,
                        threeAdapter.getItem(position)!!.label
                )
            }
        }
    }

    inner class ThreeAdapter : BaseQuickAdapter<Category,BaseViewHolder>(R.layout.row_category_three){
        override fun convert(helper: BaseViewHolder, category: Category) {
            helper.setText(R.id.text_three,category.label)
            // If the icon fails to load, the default_poster color is drawn in its place, and
            // centerCrop fills the image view.
            Glide.with(this@CategoryFg.context)
                    .load(category.icon)
                    .error(R.color.default_poster)
                    .centerCrop()
                    .into(helper.getView<ImageView>(R.id.img_three))
        }
    }

    /**
     * Holds the fragment only weakly so a pending request does not keep it alive. doInBackground
     * skips the network call and returns null once the fragment has been collected.
     */
    private class TopTask(controller:CategoryFg) : ApiTask<List<Category>>(controller.context,""){
        private val weakController = WeakReference<CategoryFg>(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): List<Category>? {
            return if(weakController.get() == null) null else ShopApi.instance.categoryTop()
        }

        override fun onPostExecute(t: List<Category>?) {
            super.onPostExecute(t)
            if(weakController.get() != null){
                val controller = weakController.get()!!
                // Without an error the result is taken to be non-null. An empty top list would
                // fail in initTop. Once the view is gone the result is dropped.
                if(!isError && controller.view != null){
                    controller.initTop(t!!)
                }
            }
        }

    }

    /**
     * Keeps the categoryID it asked for so onPostExecute can match the reply to the picked row.
     * For example, if A is tapped and then B, a reply for A that arrives after B was picked finds
     * no picked row with A's ID and is dropped, while B's reply fills the pane.
     */
    private class ChildrenTask(controller: CategoryFg,val categoryID: Long) : ApiTask<List<Category>>(controller.context,""){
        private val weakController = WeakReference<CategoryFg>(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): List<Category>? {
            return if(weakController.get() == null) null else ShopApi.instance.categoryTree(categoryID)
        }

        override fun onPostExecute(t: List<Category>?) {
            super.onPostExecute(t)
            if(weakController.get() != null){
                val controller = weakController.get()!!
                // A response for a row that is no longer picked is dropped.
                if(!isError && controller.oneAdapter.data.any { it.isPick && it.categoryID == categoryID }){
                    controller.initChildren(t!!)
                }
            }
        }
    }
}
