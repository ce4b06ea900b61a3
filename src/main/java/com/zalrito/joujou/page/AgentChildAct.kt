/*
 * Shows a paged list of agent child users for the level passed in the launching intent. onCreate
 * builds the list and wires pull-to-refresh and load-more to LoadTask. onNewIntent reads the
 * level, sets the title and starts the first load. Each LoadTask uses the adapter's isLoading flag
 * to tell a fresh load from a load-more. It then fetches one page in the background and either
 * replaces or appends the rows.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.Constant
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.widget.GlideRoundTransform
import kotlinx.android.synthetic.main.act_agent_child.*

import java.lang.ref.WeakReference

class AgentChildAct : BaseAct() {

    private val context: Context = this
    private val adapter = ChildAdapter()
    private var level = AgentAct.LEVEL_SON

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_child)
        // Routing the first launch through onNewIntent lets it share the level parsing and initial
        // load used for later intents; it runs after setContentView so swipe_refresh already
        // exists.
        onNewIntent(intent)

        showBackBtn()
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapter
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_empty, recycler_view, false))
        // Both listeners start the same task, and onPreExecute chooses refresh or next page from
        // adapter.isLoading.
        adapter.setOnLoadMoreListener({ LoadTask(this, level).execute() }, recycler_view)
        swipe_refresh.setOnRefreshListener { LoadTask(this, level).execute() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            level = it.getStringExtra("level")
            if (level.isEmpty()){
                finish()
            }
            supportActionBar?.title = "我的${level}萌友"
            LoadTask(this,level).execute()
        }
    }

    /**
     * The activity is held weakly so a running request does not keep a closed screen alive, and
     * each callback skips its work once the reference is cleared.
     */
    private class LoadTask(controller: AgentChildAct, val level:String) : ApiTask<List<AgentUser>>(controller.context, "") {
        private var page = Constant.DATA.PAGE_FIRST
        private val weakController = WeakReference<AgentChildAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                // When not loading more, this is a refresh: the page resets to the first page, the
                // spinner shows and load-more is re-enabled.
                if (!controller.adapter.isLoading) {
                    page = Constant.DATA.PAGE_FIRST
                    if (!controller.swipe_refresh.isRefreshing) {
                        weakController.get()!!.swipe_refresh.isRefreshing = true
                    }
                    //允许加载更多
                    controller.adapter.setEnableLoadMore(true)
                } else {
                    // The next page comes from the rows already shown, with one item subtracted
                    // from itemCount. For example, with PAGE_SIZE 20, 40 rows plus one counted
                    // item give itemCount 41, so page is 40 / 20 = 2.
                    page = (controller.adapter.itemCount - 1) / Constant.DATA.PAGE_SIZE
                }
            }
        }

        override fun doInBackground(): List<AgentUser>? {
            if (weakController.get() == null) {
                return null
            }
            // The API flag is true only for the son level, and every other level sends false.
            return AgentApi.getInstance().listChildUsers(level == AgentAct.LEVEL_SON, page)
        }

        override fun onPostExecute(t: List<AgentUser>?) {
            super.onPostExecute(t)
            if (weakController.get() != null) {
                val controller = weakController.get()!!
                if (controller.swipe_refresh != null) {
                    controller.swipe_refresh.isRefreshing = false
                    // A failed request marks load-more as failed, so the adapter can offer a
                    // retry.
                    if (isError()) {
                        controller.adapter.loadMoreFail()
                    } else {
                        if (!controller.adapter.isLoading) {
                            controller.adapter.setNewData(t)
                        } else {
                            controller.adapter.addData(t!!)
                        }
                        // A non-empty page whose size is a multiple of PAGE_SIZE may have more
                        // after it. For example, 20 of 20 keeps load-more on, while 7 rows or an
                        // empty list end it.
                        if (t!!.size % Constant.DATA.PAGE_SIZE == 0 && !t.isEmpty()) {
                            controller.adapter.loadMoreComplete()
                        } else {
                            controller.adapter.loadMoreEnd()
                        }

                    }
                }
            }
        }
    }

    private inner class ChildAdapter : BaseQuickAdapter<AgentUser, BaseViewHolder>(R.layout.row_agent_child, null){
        override fun convert(helper: BaseViewHolder, user: AgentUser) {
            with(helper){
                with(user){
                    setText(R.id.text_view_username, nickname)
                            .setText(R.id.text_view_mobile_number, "${mobileNumber.subSequence(0, 3)}****${mobileNumber.subSequence(8, 11)}")
                    Glide.with(context).load(avatar).error(R.drawable.default_avatar)
                            .placeholder(R.drawable.default_avatar).crossFade()
                            .transform(GlideRoundTransform(context, 40)).into(getView<ImageView>(R.id.image_view_avatar))
                }
            }
        }
    }


    companion object {
        fun launch(context: Context, level: String) {
            // The level is passed as the "level" extra that onNewIntent reads.
            context.startActivity(Intent(context, AgentChildAct::class.java).putExtra("level", level))
        }
    }
}
