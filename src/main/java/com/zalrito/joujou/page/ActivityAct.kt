/*
 * Hosts an ActivityFg in the content_main container of act_activity and calls BaseAct's
 * showBackBtn; launch opens it from any Context.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalrito.joujou.R

class ActivityAct : BaseAct() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_activity)
        showBackBtn()
        val fg = ActivityFg()
        // The fragment is added and shown in one transaction, and commitAllowingStateLoss lets the
        // commit go through even if the activity's state was already saved.
        supportFragmentManager.beginTransaction().add(R.id.content_main, fg).show(fg).commitAllowingStateLoss()
    }

    companion object {

        fun launch(context: Context) {
            val intent = Intent(context, ActivityAct::class.java)
            context.startActivity(intent)
        }
    }
}
