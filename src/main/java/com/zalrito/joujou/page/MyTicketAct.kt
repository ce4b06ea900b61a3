/*
 * Shows the act_my_ticket layout with a back button and nothing more; launch starts it from any
 * Context.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zalrito.joujou.R

class MyTicketAct : BaseAct() {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MyTicketAct::class.java))
        }
    }

    private var context: Context = this
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_ticket)
        showBackBtn()
    }
}
