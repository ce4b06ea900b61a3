/*
 * Lets the user search by typing a keyword or tapping a past one, opening GoodsListAct with it,
 * and keeps the keyword history in a private SharedPreferences file as a JSON array. The companion
 * functions own that storage. read decodes it. keep and remove each read the current list, rebuild
 * an ordered set and write it back with apply. The lists they return go straight into the adapter
 * through setNewData, so the screen always shows what was just saved.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.MyApp
import com.zalrito.joujou.R
import kotlinx.android.synthetic.main.act_search.*

class SearchAct : BaseAct() {

    private val context = this
    private var adapterHistory = HistoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_search)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.adapter = adapterHistory
        // The history is shown as soon as the screen opens; a missing or empty stored entry gives
        // an empty list.
        adapterHistory.setNewData(read())
        adapterHistory.setOnItemClickListener { _, _, position ->
            val history = adapterHistory.getItem(position)!!
            GoodsListAct.launchBySearch(context, history)
        }
        // Any editor action triggers this. It returns true, consuming the action, only for a
        // non-blank keyword; an empty box leaves the action to default handling.
        edit_search.setOnEditorActionListener { _, _, _ ->
            val key = edit_search.text.toString().trim()
            if (key.isNotEmpty()) {
                GoodsListAct.launchBySearch(context, key)
                edit_search.text.clear()
                // The returned list becomes the adapter data, so the new keyword appears in the
                // history at once.
                adapterHistory.setNewData(keep(context, key))
                true
            } else {
                false
            }
        }
        img_back.setOnClickListener { onBackPressed() }
        img_clear.setOnClickListener { edit_search.text.clear() }
    }

    // Each row shows one keyword with its own delete button, which rewrites the stored history
    // without that keyword and redraws the list.
    inner class HistoryAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.row_search, null) {
        override fun convert(helper: BaseViewHolder, history: String) {
            helper.setText(R.id.text_content, history)
            helper.getView<View>(R.id.img_clear).setOnClickListener {
                adapterHistory.setNewData(remove(history))
                notifyDataSetChanged()
            }
        }
    }

    companion object {

        private val SP_FILE = Constant.SPFILENAME.SEARCH_HISTORY
        private val SP_KEY_SEARCH_HISTORY = "search_history"

        fun launch(context: Context) {
            context.startActivity(Intent(context, SearchAct::class.java))
        }

        fun keep(context: Context, key: String): List<String> {
            val sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val editor = sp.edit()
            // A LinkedHashSet keeps the stored order and drops duplicates. With history [a, b],
            // keeping c gives [a, b, c], while keeping a again leaves [a, b], so a repeated search
            // keeps its old position.
            val historySet: LinkedHashSet<String> = LinkedHashSet()
            historySet.addAll(read())
            historySet.add(key)
            val newStr = Gson().toJson(historySet, object : TypeToken<Set<String>>() {}.type)
            editor.putString(SP_KEY_SEARCH_HISTORY, newStr)
            editor.apply()
            return historySet.toList()
        }

        fun remove(history: String): List<String> {
            val sp = MyApp.instance.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val editor = sp.edit()
            // Drops every entry equal to the keyword; a keyword not in the history leaves the list
            // unchanged but still rewrites it.
            val histories = read().filter {
                it != history
            }
            val historySet: LinkedHashSet<String> = LinkedHashSet()
            historySet.addAll(histories)
            val newStr = Gson().toJson(historySet, object : TypeToken<Set<String>>() {}.type)
            editor.putString(SP_KEY_SEARCH_HISTORY, newStr)
            editor.apply()
            return histories
        }

        fun read(): List<String> {
            val sp = MyApp.instance.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val historyStr = sp.getString(SP_KEY_SEARCH_HISTORY, "")
            if (historyStr.isNullOrEmpty()) {
                return emptyList()
            } else {
                val historySet = Gson().fromJson<Set<String>>(historyStr, object : TypeToken<Set<String>>() {}.type)
                return historySet.toList()
            }
        }

        /**
         * Clears every key in the history preferences file, not only the history entry.
         */
        fun clear(context: Context) {
            val pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.clear()
            editor.apply()
        }
    }
}
