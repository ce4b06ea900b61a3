/*
 * Bottom-sheet dialog that shares the agent's invite link to WeChat friends or Moments through
 * WxPayHelper, using the AgentUser passed in its arguments under "user". show() builds the
 * arguments and onCreate reads them back and applies the style. onStart stretches the window to
 * full width at the bottom with a transparent background. onViewCreated wires the three rows, and
 * each click ends by dismissing the dialog.
 */
package com.zalrito.joujou.page

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.pay.WxPayHelper

class AgentShareFg: DialogFragment() {
    /**
     * Replaced in onCreate by the AgentUser from the arguments.
     */
    private var user = AgentUser()

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both share rows send the same URL, title and message; only the target (a friend chat or
        // Moments) differs.
        this.view.findViewById<LinearLayout>(R.id.ll_wechat_friend).setOnClickListener {
            WxPayHelper.shareFriendURL(context, user.inviteURL, user.inviteTitle, user.inviteMsg)
            dismiss()
        }

        this.view.findViewById<LinearLayout>(R.id.ll_wechat_circle).setOnClickListener {
            WxPayHelper.shareCircleURL(context, user.inviteURL, user.inviteTitle, user.inviteMsg)
            dismiss()
        }

        this.view.findViewById<TextView>(R.id.text_cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back and outside taps both dismiss; onCreateDialog adds the outside-touch rule to the
        // dialog itself.
        isCancelable = true
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog)

        // Arguments are kept with the fragment, so user is restored when the fragment is
        // recreated.
        user = arguments.getParcelable("user")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.frag_agent_share, container, true)

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; MATCH_PARENT width with BOTTOM
        // gravity turns it into a bottom sheet.
        dialog.window.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window.attributes.gravity = Gravity.BOTTOM
        dialog.window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    companion object {
        fun show(manager: FragmentManager, user: AgentUser) {
            val bundle = Bundle().apply { putParcelable("user", user) }
            val dialog = AgentShareFg().apply { arguments = bundle }
            // The tag "shareDialog" identifies this fragment in the manager.
            dialog.show(manager, "shareDialog")
        }
    }
}
