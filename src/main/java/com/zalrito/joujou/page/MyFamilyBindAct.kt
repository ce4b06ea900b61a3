/*
 * Screen that binds a phone number to an existing family member, whose id arrives as the
 * "memberID" extra set by launch. SmsController is wired to the code button and mobile field to
 * request the SMS code. bindMember checks the inputs, then BindTask sends the member id, mobile,
 * code and the three checkbox states to AccountApi.bindMember off the main thread. The screen
 * closes only when the request succeeds.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.zalrito.joujou.R
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.RegularHelper
import com.zalrito.joujou.widget.SmsController

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_my_family_bind.*

class MyFamilyBindAct : BaseAct() {
    // Created in onCreate after the layout is set, because it needs the button and mobile field.
    private var smsController: SmsController? = null
    private var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_family_bind)
        showBackBtn()

        //验证码
        smsController = SmsController(context, btn_code, edit_mobile)
        btn_code.setOnClickListener { smsController!!.attemptSendSms() }
        btn_bind.setOnClickListener { bindMember() }
    }

    private fun bindMember() {
        val mobile = edit_mobile.text.toString().trim()
        val code = edit_code.text.toString().trim()

        // The mobile is checked before the code; the first failure shows a toast, focuses that
        // field and stops.
        if (mobile.isEmpty()) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show()
            edit_mobile.requestFocus()
            return
        } else if (!RegularHelper.verifyMobile(mobile)) {
            Toast.makeText(context, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
            edit_mobile.requestFocus()
            return
        }

        if (code.isEmpty()) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
            edit_code.requestFocus()
            return
        } else if (!RegularHelper.verifyCode(code)) {
            Toast.makeText(context, "请输入有效的验证码", Toast.LENGTH_SHORT).show()
            edit_code.requestFocus()
            return
        }

        // The three checkbox states are sent unchanged with the request.
        val score = check_score.isChecked
        val balance = check_balance.isChecked
        val coupon = check_coupon.isChecked
        // memberID falls back to 0 if the screen was opened without the extra.
        BindTask(this, intent.getLongExtra("memberID", 0), mobile, code, score, balance, coupon).execute()
    }

    private class BindTask(controller: MyFamilyBindAct, val memberID: Long, val mobile: String, val code: String, val score: Boolean, val balance: Boolean, val coupon: Boolean) : ApiTask<Void>(controller.context, "正在为家庭会员绑定手机号...") {
        /**
         * Weak reference, so a closed screen is not kept alive and its request is skipped.
         */
        private val weakController = WeakReference<MyFamilyBindAct>(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() != null) {
                AccountApi.getInstance().bindMember(memberID, mobile, code, score, balance, coupon)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // On error or a collected activity the screen stays as it is.
            if (weakController.get() == null || isError) {
                return
            }
            weakController.get()!!.finish()
        }
    }

    companion object {
        fun launch(context: Context, memberID: Long) {
            context.startActivity(Intent(context, MyFamilyBindAct::class.java).putExtra("memberID", memberID))
        }
    }
}
