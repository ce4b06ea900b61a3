package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalrito.joujou.R
import kotlinx.android.synthetic.main.act_agent_goods.*

/**
 * 99开店广告界面
 */
class AgentAdAct : BaseAct() {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, AgentAdAct::class.java))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_goods)
        // 加入广告内容
        val fragment = AgentAdFg()
        // commitAllowingStateLoss lets this commit proceed after state is saved; the addition may
        // then be lost on restore. A restored screen keeps the fragment it already holds.
        if (supportFragmentManager.findFragmentById(R.id.content_main) == null)
            supportFragmentManager.beginTransaction().add(R.id.content_main, fragment)
                    .show(fragment).commitAllowingStateLoss()
        img_back.setOnClickListener { finish() }
    }
}
