/*
 * A full-screen dialog fragment that closes when its background is tapped, and opens AgentAdAct
 * and closes when the image is tapped. show adds it with a tagged transaction. onCreate sets the
 * style, and onStart stretches the window and clears its background, so the layout's rl_background
 * covers the whole screen and takes outside taps.
 */
package com.zalrito.joujou.page

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrito.joujou.R
import kotlinx.android.synthetic.main.frag_agent_dialog.*

class AgentDialogFg : DialogFragment() {
    companion object {
        fun show(manager: FragmentManager) {
            val ft = manager.beginTransaction()
            ft.add(AgentDialogFg(), "agentDialog")
            // Unlike commit, this does not throw after the host has saved its state, though the
            // dialog may then be lost on restore.
            ft.commitAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rl_background.setOnClickListener {
            dismiss()
        }
        img_post.setOnClickListener {
            AgentAdAct.launch(context!!)
            dismiss()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
        // No title bar; the BottomDialog style supplies the look.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomDialog)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_agent_dialog, container, true)
    }

    override fun onStart() {
        super.onStart()
        // Window attributes are set in onStart because the dialog window exists by then; a
        // transparent, screen-filling window leaves closing to rl_background.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.gravity = Gravity.CENTER
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // 点外关闭弹出剂
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
}
