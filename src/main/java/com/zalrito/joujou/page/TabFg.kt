/*
 * Builds a scrollable tab bar over a ViewPager with a fixed home page first and then one page per
 * tag. Once the view exists it fetches tags from ShopApi on a background task. Only a successful
 * result reaches initTags, which adds tabs, links pager and tabs in both directions and sets the
 * adapter.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrito.joujou.R
import com.zalrito.joujou.models.Tag
import com.zalrito.joujou.net.ShopApi
import com.zalrito.joujou.net.api.ApiTask
import kotlinx.android.synthetic.main.frag_tab.*
import java.lang.ref.WeakReference

class TabFg : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_tab, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        img_search.setOnClickListener { SearchAct.launch(context) }

        LoadTagTask(this).execute()
    }

    private fun initTags(tags: List<Tag>) {
        for (tag in tags) {
            // Tag tabs are added after any tab already present, while the pager holds one more
            // page than there are tags.
            tabs.addTab(tabs.newTab().apply { text = tag.label })
        }
        view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        // Keeps up to 20 pages on each side alive, so tag pages are not destroyed while switching
        // between them.
        view_pager.offscreenPageLimit = 20
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(view_pager))
        tabs.tabMode = TabLayout.MODE_SCROLLABLE
        view_pager.adapter = SectionsPagerAdapter(childFragmentManager, tags)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager, val tags: List<Tag>) : FragmentPagerAdapter(fm) {

        /**
         * Caches fragments by position so each page's fragment is built once per adapter.
         */
        private val fragments = arrayOfNulls<Fragment>(tags.size + 1)

        override fun getItem(position: Int): Fragment {
            if (fragments[position] == null) {
                // With tags [a, b], position 0 is HomeFg, 1 is tag a and 2 is tag b.
                fragments[position] = if (position == 0) HomeFg() else TagFg.newInstance(tags[position - 1].tagID)
            }
            return fragments[position]!!
        }

        override fun getCount(): Int {
            return tags.size + 1
        }
    }

    private class LoadTagTask(controller: TabFg) : ApiTask<List<Tag>>(controller.context, "") {

        private val weakController = WeakReference(controller)

        override fun doInBackground(): List<Tag>? {
            // Returns null without a request once the fragment has been collected.
            return weakController.get()?.let { ShopApi.getInstance().tags() }
        }

        override fun onPostExecute(t: List<Tag>?) {
            super.onPostExecute(t)
            // On error, or once the view is gone, no tabs or pages are set up; otherwise the result
            // is assumed non-null.
            weakController.get()?.let { if (!isError && it.view != null) it.initTags(t!!) }
        }
    }
}
