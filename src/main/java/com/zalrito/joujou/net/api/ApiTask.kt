/*
 * Runs a subclass's blocking request on a background thread and reports the outcome on the UI
 * thread. onPreExecute can show a progress dialog. doInBackground stores any ApiException in
 * exception instead of letting it escape. onPostExecute then dismisses the dialog and shows either
 * a toast for an error or a login prompt for ERROR_NEED_LOGIN. The context is held weakly, so if
 * it has been collected, no feedback appears.
 */
package com.zalrito.joujou.net.api

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.zalrito.joujou.Constant
import com.zalrito.joujou.page.LoginAct
import com.zalrito.joujou.service.AccountService

import java.lang.ref.WeakReference

/**
 * @description: 异步处理网络请求，内部自动捕获ApiException
 */
abstract class ApiTask<T>
/**
 * @param ctx         上下文
 * *
 * @param loadMessage 加载提示文字，如果为"" 说明不显示ProgressDialog
 */
(ctx: Context, private val loadMessage: String) : AsyncTask<Void, Void, T>() {

    private var progressDialog: MaterialDialog? = null  // 中途等待弹窗
    private val weakContext = WeakReference(ctx)    // 用于Toast和Dialog上下文
    /**
     * JvmName renames the property getter so that it does not clash with the explicit getException
     * function on the JVM.
     */
    @get:JvmName("exceptionValue")
    protected var exception = ApiException(ApiException.SUCCESS, "") // 异常信息
    protected fun getException() = exception

    override fun onPreExecute() {
        super.onPreExecute()

        if (loadMessage.length > 0) {
            showProgressDialog(loadMessage)
        }
    }

    override fun doInBackground(vararg voids: Void): T? {    // 调用子类实现并捕获ApiException
        var t: T? = null
        try {
            // Only ApiException is caught here; subclasses see a failure as a null result together
            // with the stored exception.
            t = doInBackground()
        } catch (e: ApiException) {
            e.printStackTrace()
            exception = e
        }

        return t
    }

    override fun onPostExecute(result: T?) {
        dismissProgressDialog()

        val context = weakContext.get()
        if (context != null) {
            // The login prompt takes precedence over the toast, even though a need-login exception
            // also carries a message.
            if (!isNeedLogin) {
                if (isError) {
                    Toast.makeText(context, exception.errorMsg, Toast.LENGTH_SHORT).show()
                }
            } else {
                // The dialog cannot be cancelled, so its only way out is the login button.
                MaterialDialog.Builder(context)
                        .title("提示")
                        .content("您还没有登录，请先登录。")
                        .positiveText("去登录")
                        .onPositive { _, _ ->
                            context.startService(
                                    Intent(context, AccountService::class.java)
                                            .setAction(Constant.INTENT_ACTION.LOGOUT)
                            )
                            LoginAct.launchBySingleTask(context)
                        }
                        .cancelable(false).show()
            }
        }
    }

    // 子类实现的后台请求方法
    @Throws(ApiException::class)
    protected abstract fun doInBackground(): T?

    // 捕获了异常，显示相应信息
    @get:JvmName("isErrorValue")
    protected val isError: Boolean
        get() = !TextUtils.isEmpty(exception.errorMsg);
    /**
     * An error is judged by a non-empty message, not by the code. The initial SUCCESS exception
     * has an empty message, and so does an ApiException built from an empty resultMsg, so neither
     * shows a toast.
     */
    protected fun isError() = isError

    // 需要重新登录，弹窗警告
    protected val isNeedLogin: Boolean
        get() = exception.code == ApiException.ERROR_NEED_LOGIN

    // 网络请求时显示弹出框的方法
    protected fun showProgressDialog(message: String) {
        weakContext.get()?.let {
            if (!TextUtils.isEmpty(message)) {
                progressDialog = MaterialDialog.Builder(it)
                        .progress(true, 0)
                        .content(message)
                        .cancelable(false)
                        .build()
            } else {
                progressDialog = MaterialDialog.Builder(it)
                        .progress(true, 0)
                        .cancelable(false)
                        .build()
            }
            progressDialog?.show()
        }
    }

    // 隐藏弹出框的方法
    protected fun dismissProgressDialog() {
        // Does nothing if no dialog was ever shown.
        progressDialog?.dismiss()
    }

}
