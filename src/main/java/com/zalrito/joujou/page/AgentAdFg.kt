/*
 * Shows an advertising page of four stacked images inside a pull-to-refresh layout. onViewCreated
 * wires the refresh gesture and the bottom image's click handler, then loads the images once. Each
 * refresh reruns the same loadImage, which reissues all four Glide requests to fixed addresses. It
 * then clears the refresh spinner after a fixed delay, not when loading completes.
 */
package com.zalrito.joujou.page

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.zalrito.joujou.R

/**
 * 代理商家广告位
 *
 */
class AgentAdFg : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_agent_ad, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            loadImage()
        }
        // Only the bottom image is clickable, and it opens the agent's goods list.
        this.view.findViewById<ImageView>(R.id.img_bottom).setOnClickListener {
            GoodsListAct.launchByAgent(context)
        }

        loadImage()
    }

    private fun loadImage() {
        Glide.with(context).load("http://static.shop.example/99store/99store01.jpg")
                .override(1080, 9999).into(view.findViewById<ImageView>(R.id.img_top))
        Glide.with(context).load("http://static.shop.example/99store/99store02.jpg")
                .override(1080, 9999).into(view.findViewById<ImageView>(R.id.img_middle1))
        Glide.with(context).load("http://static.shop.example/99store/99store03.jpg")
                .override(1080, 9999).into(view.findViewById<ImageView>(R.id.img_middle2))
        Glide.with(context).load("http://static.shop.example/99store/99store04.jpg")
                .override(1080, 9999).into(view.findViewById<ImageView>(R.id.img_bottom))
        // The spinner stops 200 ms after the requests start, whether or not they have finished;
        // the ?. on view skips this if the fragment's view is gone by then.
        Handler().postDelayed({
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        }, 200)
    }
}
