/*
 * Lets an agent view and edit a withdrawal account, either a bank card or an Alipay account,
 * chosen by two radio buttons that each show their own input panel. The AgentUser passed in the
 * intent prefills the fields through onNewIntent. LoadTask fetches the bank list into the spinner
 * and reselects the user's current bank. Saving checks only the fields of the checked mode, blanks
 * the other mode's values and hands them to SaveBankTask, which closes the screen on success. Both
 * tasks reach the activity through weak references and do nothing once it is gone.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatSpinner
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentBank
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.net.AgentApi
import com.zalrito.joujou.net.api.ApiTask

import java.lang.ref.WeakReference

/**
 * 代理商家个人账户
 *
 */
class AgentBankAct : BaseAct() {
    private val context = this
    /**
     * Starts empty and is replaced by the intent's "user" extra in onNewIntent; LoadTask later
     * reads its bankName to preselect a bank.
     */
    private var user = AgentUser()
    private val adapter = BankAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_bank)
        showBackBtn()

        // These listeners are attached before onNewIntent runs, so the checked state it sets also
        // shows or hides the matching panel.
        findViewById<RadioButton>(R.id.radio_bank).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.ll_bank).visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        findViewById<RadioButton>(R.id.radio_alipay).setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.ll_alipay).visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Called directly so the launch intent fills the form the same way a later intent
        // delivered to this activity would.
        onNewIntent(intent)
        findViewById<AppCompatSpinner>(R.id.spinner_bank).adapter = adapter
        findViewById<Button>(R.id.btn_save).setOnClickListener { attemptSaveBankInfo() }
        // The bank list loads after the form is prefilled, so user.bankName is already set when
        // LoadTask picks the spinner selection.
        LoadTask(this).execute()
    }

    /**
     * 尝试保存银行信息
     */
    private fun attemptSaveBankInfo() {
        var bankName = (findViewById<AppCompatSpinner>(R.id.spinner_bank).selectedItem as AgentBank?)?.bankName ?: ""
        var branchName = findViewById<AppCompatEditText>(R.id.edit_bank_branch).text.toString().trim()
        var bankCode = findViewById<AppCompatEditText>(R.id.edit_bank_code).text.toString().trim()
        var bankUser = findViewById<AppCompatEditText>(R.id.edit_bank_user).text.toString().trim()
        val alipayUser = findViewById<AppCompatEditText>(R.id.edit_alipay_user).text.toString().trim()
        var alipay = findViewById<AppCompatEditText>(R.id.edit_alipay).text.toString().trim()

        // Only the checked mode's fields are required, and the other mode's values are overwritten
        // so the request carries just one account.
        if (findViewById<RadioButton>(R.id.radio_bank).isChecked) {
            if (branchName.isEmpty()) {
                Toast.makeText(context, "请输入支行名称", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_bank_branch).requestFocus()
                return
            }
            if (bankCode.isEmpty()) {
                Toast.makeText(context, "请输入银行卡号", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_bank_code).requestFocus()
                return
            }
            if (bankUser.isEmpty()) {
                Toast.makeText(context, "请输入开户人名", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_bank_user).requestFocus()
                return
            }
            alipay = ""
        } else {
            if (alipayUser.isEmpty()) {
                Toast.makeText(context, "请输入支付宝收款人姓名", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_alipay_user).requestFocus()
                return
            }
            if (alipay.isEmpty()) {
                Toast.makeText(context, "请输入支付宝收款帐号", Toast.LENGTH_SHORT).show()
                findViewById<AppCompatEditText>(R.id.edit_alipay).requestFocus()
                return
            }
            // In Alipay mode the payee name travels in the bankUser slot; for example, payee "A"
            // with account "B" is sent as bankName="", branchName="", bankCode="", bankUser="A",
            // alipay="B".
            bankName = ""
            branchName = ""
            bankCode = ""
            bankUser = alipayUser
        }

        SaveBankTask(this, bankName, branchName, bankCode, bankUser, alipay).execute()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            user = intent.getParcelableExtra("user")
            val button = findViewById<RadioButton>(R.id.radio_alipay)
            // Alipay mode is checked whenever the user already has a non-empty alipay value;
            // otherwise radio_alipay is unchecked.
            button.isChecked = !user.alipay.isNullOrEmpty()
            findViewById<AppCompatEditText>(R.id.edit_bank_branch).setText(Editable.Factory().newEditable(user.branchName))
            findViewById<AppCompatEditText>(R.id.edit_bank_code).setText(Editable.Factory().newEditable(user.bankCode))
            findViewById<AppCompatEditText>(R.id.edit_bank_user).setText(Editable.Factory().newEditable(user.bankUser))
            // The Alipay payee field is filled from bankUser, matching how attemptSaveBankInfo
            // stores that name.
            findViewById<AppCompatEditText>(R.id.edit_alipay_user).setText(Editable.Factory().newEditable(user.bankUser))
            findViewById<AppCompatEditText>(R.id.edit_alipay).setText(Editable.Factory().newEditable(user.alipay))
        }
    }

    /**
     * Spinner adapter over the fetched banks that shows each bankName in the platform dropdown
     * item layout. It reuses rows through the ViewHolder kept in each view's tag.
     */
    private inner class BankAdapter : BaseAdapter() {
        var dataList: List<AgentBank> = ArrayList()

        fun setData(d: List<AgentBank>) {
            this.dataList = d
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v: View
            val holder: ViewHolder
            if (convertView == null) {
                v = layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
                holder = ViewHolder(v)
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }

            holder.text.text = getItem(position).bankName
            return v
        }

        override fun getItem(position: Int): AgentBank {
            // An empty list yields a blank AgentBank instead of indexing into the list.
            return if (dataList.isEmpty()) AgentBank() else dataList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return if (dataList.isEmpty()) 0 else dataList.size
        }

        inner class ViewHolder(v: View) {
            var text: TextView

            init {
                text = v.findViewById(android.R.id.text1)
            }
        }
    }

    /**
     * 加载银行列表
     */
    private class LoadTask(controller: AgentBankAct) : ApiTask<List<AgentBank>>(controller.context, "") {
        /**
         * Held weakly so a pending request does not keep a closed activity in memory; each
         * callback checks get() before touching it.
         */
        private val weakController = WeakReference<AgentBankAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.findViewById<ProgressBar>(R.id.progress_bank)?.visibility = View.VISIBLE
        }

        override fun doInBackground(): List<AgentBank>? {
            // Returning null when the activity is gone skips the network call entirely.
            return if (weakController.get() == null) null else AgentApi.instance.banks()
        }

        override fun onPostExecute(t: List<AgentBank>?) {
            super.onPostExecute(t)
            weakController.get()?.let { controller ->
                controller.findViewById<ProgressBar>(R.id.progress_bank).visibility = View.GONE

                // When ApiTask flags an error, the progress bar is still hidden, but the list and
                // selection stay unchanged.
                if (isError) return@let

                controller.adapter.setData(t!!)
                controller.user.bankName.let { bankName ->
                    if (bankName.isNullOrEmpty()) return@let
                    // Each bank whose name equals the user's current bank is selected in turn, so
                    // with duplicates the last match wins; a single match at index 2 calls
                    // setSelection(2).
                    t.filter { bankName == it.bankName }.forEach { bank ->
                        controller.findViewById<AppCompatSpinner>(R.id.spinner_bank).setSelection(t.indexOf(bank))
                    }
                }
            }
        }
    }

    /**
     * 保存银行信息
     */
    private class SaveBankTask(controller: AgentBankAct, val bankName: String, val branchName: String,
                               val bankCode: String, val bankUser: String, val alipay: String)
        : ApiTask<Void>(controller.context, "正在保存提现账户信息……") {
        private val weakController = WeakReference<AgentBankAct>(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.findViewById<ProgressBar>(R.id.progress_bank)?.visibility = View.VISIBLE
        }

        override fun doInBackground(): Void? {
            // If the activity is gone, nothing is saved.
            if (weakController.get() == null) return null
            AgentApi.instance.saveBankInfo(bankName, branchName, bankCode, bankUser, alipay)
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            weakController.get()?.let { controller ->
                controller.findViewById<ProgressBar>(R.id.progress_bank).visibility = View.GONE

                // On an error the screen stays open so the user can correct the fields and retry.
                if (isError) return@let

                Toast.makeText(controller.context, "保存成功！", Toast.LENGTH_SHORT).show()
                controller.finish()
            }
        }
    }

    companion object {
        /**
         * Entry point that passes the user as the "user" extra, which onNewIntent reads to prefill
         * the form.
         */
        fun launch(context: Context, user: AgentUser) {
            context.startActivity(Intent(context, AgentBankAct::class.java).putExtra("user", user))
        }
    }
}
