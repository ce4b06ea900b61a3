/*
 * Shows a static about screen from the act_about layout and calls BaseAct's showBackBtn; launch
 * starts it from any Context.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalrito.joujou.R

class AboutAct : BaseAct() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_about)
        showBackBtn()
    }

    companion object {

        fun launch(context: Context) {
            val intent = Intent(context, AboutAct::class.java)
            context.startActivity(intent)
        }
    }
}
