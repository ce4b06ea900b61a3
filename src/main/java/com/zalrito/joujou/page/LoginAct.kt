/*
 * Signs a user in with a mobile number and an SMS code, and checks for a newer app version on
 * start. attemptLogin validates the input, then LoginTask runs the login call off the main thread
 * while showProgress swaps the form for a spinner. The isClearTask flag comes from the launching
 * intent and decides what happens after a successful login: the screen either goes back, or, when
 * the task was cleared, opens the next screen itself. Both tasks hold the activity weakly and skip
 * their work once it is gone.
 */
package com.zalrito.joujou.page

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.MainActivity
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AppVersion
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.AppApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.RegularHelper
import com.zalrito.joujou.widget.SmsController
import kotlinx.android.synthetic.main.act_login.*
import java.lang.ref.WeakReference

class LoginAct : BaseAct() {
  private var smsController: SmsController? = null
  /**
   * Set by the extra from launchBySingleTask; when true there is no earlier screen to return to,
   * so a successful login must open the next one.
   */
  private var isClearTask = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_login)
    // Reuses the new-intent handler, so the first launch reads isClearTask the same way a later
    // delivered intent would.
    onNewIntent(intent)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    smsController = SmsController(context, btn_code, edit_mobile)
    btn_code.setOnClickListener { smsController!!.attemptSendSms() }
    btn_login.setOnClickListener { attemptLogin() }
    LoadLatestVersionTask(this@LoginAct).execute()
  }

  override fun onDestroy() {
    super.onDestroy()
    smsController?.onDestroy()
  }

  /**
   * The checks run in order and stop at the first failure, which shows a message and focuses that
   * field; only fully valid input starts a LoginTask.
   */
  private fun attemptLogin() {
    val mobile = edit_mobile.text.toString().trim()
    val code = edit_code.text.toString().trim()
    if (mobile.isEmpty()) {
      Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show()
      edit_mobile.requestFocus()
    } else if (!RegularHelper.verifyMobile(mobile)) {
      Toast.makeText(context, "请输入有效的手机号", Toast.LENGTH_SHORT).show()
      edit_mobile.requestFocus()
    } else if (code.isEmpty()) {
      Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show()
      edit_code.requestFocus()
    } else if (!RegularHelper.verifyCode(code)) {
      Toast.makeText(context, "请输入有效的验证码", Toast.LENGTH_SHORT).show()
      edit_code.requestFocus()
    } else {
      showProgress(true)
      LoginTask(this@LoginAct, mobile, code).execute()
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private fun showProgress(show: Boolean) {
    // Uses the ViewPropertyAnimator APIs to fade between the login form
    // and the progress spinner.
    val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

    // Visibility is set at once and set again when each fade ends, so each view finishes in the
    // state that matches show.
    ll_login_form.visibility = if (show) View.GONE else View.VISIBLE
    ll_login_form.animate()
        .setDuration(shortAnimTime.toLong())
        .alpha(if (show) 0f else 1f)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            ll_login_form.visibility = if (show) View.GONE else View.VISIBLE
          }
        })

    progress_view.visibility = if (show) View.VISIBLE else View.GONE
    progress_view.animate()
        .setDuration(shortAnimTime.toLong())
        .alpha(if (show) 1f else 0f)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            progress_view.visibility = if (show) View.VISIBLE else View.GONE
          }
        })
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    intent?.let {
      isClearTask = intent.getBooleanExtra("isClearTask", false)
    }
  }


  private class LoginTask(controller: LoginAct,
                          val mobile: String,
                          val code: String) : ApiTask<Void>(controller.context, "") {
    /**
     * Held weakly so a pending task does not keep a closed screen alive; each step first checks
     * that the screen still exists.
     */
    private val weakController: WeakReference<LoginAct> = WeakReference(controller)

    override fun doInBackground(): Void? {
      if (weakController.get() != null) {
        AccountApi.instance.doLogin(mobile, code)
      }
      return null
    }

    override fun onPostExecute(t: Void?) {
      super.onPostExecute(t)
      if (weakController.get() != null) {
        val controller = weakController.get()!!
        controller.showProgress(false)
        // Success depends only on the inherited isError flag; on failure this method does nothing
        // beyond hiding the spinner.
        if (!isError) {
          Toast.makeText(controller.context, "登录成功！", Toast.LENGTH_SHORT).show()
          // Without a cleared task, going back returns to whatever opened login. Otherwise an
          // empty param1 in the stored profile leads to MyBabyAct, and a filled one leads to the
          // main screen.
          if (!controller.isClearTask) {
            controller.onBackPressed()
          } else {
            val param1 = UserProfile.read().param1
            if (param1.isNullOrEmpty()) {
              MyBabyAct.launch(controller.context)
            } else {
              MainActivity.launch(controller.context)
            }
            controller.finish()
          }
        }
      }
    }
  }

  internal class LoadLatestVersionTask(controller: LoginAct) : ApiTask<AppVersion>(controller.context, "") {
    private val weakController: WeakReference<LoginAct> = WeakReference(controller)

    override fun doInBackground(): AppVersion? {
      // Returns null without calling the version API when the screen is already gone.
      return if (weakController.get() == null) null else AppApi.instance.latestVersion()
    }

    override fun onPostExecute(t: AppVersion?) {
      super.onPostExecute(t)
      if (weakController.get() != null) {
        val controller = weakController.get()!!
        if (!isError) {
          // When no error was reported, a null version throws here.
          t ?: throw NullPointerException()
          // The dialog is offered only when the url contains an http or https prefix.
          if (!t.url.isNullOrEmpty() && (t.url.contains("http://") || t.url.contains("https://"))) {
            MaterialDialog.Builder(controller.context)
                .title("提示")
                .content("有新版本更新了：" + t.versionLabel + " build " + t.versionCode + "\n" + "更新内容：" + t.changeLog)
                .positiveText("更新")
                .onPositive { dialog, _ ->
                  controller.context.startActivity(Intent("android.intent.action.VIEW").setData(Uri.parse(t.url)))
                  // Because autoDismiss is off, a forced update keeps the dialog open after the
                  // browser opens, and since it is not cancelable it cannot be closed; an optional
                  // update is dismissed here.
                  if (!t.isForce) {
                    dialog.dismiss()
                  }
                }
                .autoDismiss(false)
                .cancelable(!t.isForce)
                .show()
          }
        }
      }
    }
  }

  /**
   * Set to the activity itself when it is constructed; the tasks and SmsController use it as their
   * context.
   */
  internal var context: Context = this

  companion object {
    fun launch(context: Context) {
      context.startActivity(Intent(context, LoginAct::class.java))
    }

    /**
     * Clears the existing task and marks the intent, so a successful login opens the next screen
     * instead of going back.
     */
    fun launchBySingleTask(context: Context) {
      val intent = Intent(context, LoginAct::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("isClearTask", true)
      }
      context.startActivity(intent)
    }
  }
}
