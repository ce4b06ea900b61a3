/*
 * Shows the user's profile page (avatar, nickname, card code, level) and opens other screens from
 * its rows. The profile comes first from UserProfile.read() in onViewCreated and later from
 * UserProfileEvent posts; both paths go through refreshView. The fragment stays registered with
 * the default EventBus from onCreate to onDestroy, so events can arrive while no view exists.
 * Pull-to-refresh runs LoadProfileTask, which turns the spinner on and off around a profile
 * request but passes no profile to refreshView itself.
 */
package com.zalrito.joujou.page

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.R
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.UserProfileEvent
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.WebPage
import com.zalrito.joujou.widget.GlideRoundTransform
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFg : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here rather than in onViewCreated keeps the subscription across view
        // recreation; the matching unregister in onDestroy stops the bus from calling into a
        // destroyed fragment.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_mine, container, false)
    }

    /**
     * EventBus delivers this on the main thread, so refreshView can touch views directly; nothing
     * in code calls the method by name, hence the suppression.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onUserProfileEvent(event: UserProfileEvent) {
        refreshView(event.profile)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageView>(R.id.img_avatar).setOnClickListener {
            MyProfileAct.launch(context!!)
        }
        this.view!!.findViewById<TextView>(R.id.text_order).setOnClickListener {
            MyOrderAct.launch(context!!)
        }
        this.view!!.findViewById<TextView>(R.id.text_coupon).setOnClickListener {
            MyCouponAct.launch(context!!)
        }
        this.view!!.findViewById<TextView>(R.id.text_family).setOnClickListener {
            MyFamilyAct.launch(context!!)
        }
        this.view!!.findViewById<TextView>(R.id.text_member).setOnClickListener {
            WebPage.launch(context!!, "http://static.kidsapp.example/member/index.html")
        }
        this.view!!.findViewById<TextView>(R.id.text_agent).setOnClickListener {
            AgentAct.launch(context!!)
        }
        this.view!!.findViewById<TextView>(R.id.text_settings).setOnClickListener {
            SettingsAct.launch(context!!)
        }
        // Each pull starts a fresh LoadProfileTask; the task turns the spinner on in onPreExecute
        // and off in onPostExecute.
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            LoadProfileTask(this).execute()
        }
        // Fills the page at once from UserProfile.read(), before any event or refresh arrives.
        refreshView(UserProfile.read())

        val spannable = SpannableString("安心客服热线：012-34567890")
        // The span starts at index 7, just past the seven-character label ending in the full-width
        // colon, so only the number after it is drawn red; changing the label means changing this
        // offset.
        spannable.setSpan(ForegroundColorSpan(Color.RED), 7, "安心客服热线：012-34567890".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.view!!.findViewById<TextView>(R.id.text_call).text = spannable
        this.view!!.findViewById<TextView>(R.id.text_call).setOnClickListener {
            // Request code 300 links this request to its callbacks: onSucceed and onFailed act
            // only on 300, so any other code would make the click do nothing visible.
            AndPermission.with(this).requestCode(300).permission(Manifest.permission.CALL_PHONE)
                    .rationale { _, rationale -> AndPermission.rationaleDialog(context, rationale).show() }
                    .callback(object : PermissionListener {
                        @SuppressLint("MissingPermission")
                        override fun onSucceed(requestCode: Int, grantedPermissions: List<String>) {
                            when (requestCode) {
                                300 -> {
                                    startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:01234567890")))
                                }
                            }
                        }

                        // On denial, a dialog asks the user to dial the hotline themselves instead
                        // of the app placing the call.
                        override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
                            when (requestCode) {
                                300 -> {
                                    MaterialDialog.Builder(context)
                                            .title("提示")
                                            .content("您已拒绝程序自动拨打电话，可自行输入客服号码咨询。")
                                            .positiveText("我知道了")
                                            .show()
                                }
                            }
                        }
                    }).start()
        }
    }

    /**
     * Requires a context. Without a view (before onViewCreated or after view teardown) it does
     * nothing.
     */
    private fun refreshView(user: UserProfile) {
        val view = view ?: return
        Glide.with(this)
                .load(user.avatar)
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .crossFade()
                .transform(GlideRoundTransform(context!!, 60))
                .into(view.findViewById<ImageView>(R.id.img_avatar))
        view.findViewById<TextView>(R.id.text_nickname).text = user.nickname
        view.findViewById<TextView>(R.id.text_card_no).text = user.cardCode
        view.findViewById<TextView>(R.id.text_level).text = if (user.isVip) "萌尊卡" else "萌星卡"
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending request does not keep a
     * destroyed fragment alive; each step checks get() and skips its work once the fragment is
     * gone.
     */
    private class LoadProfileTask internal constructor(controller: MineFg) : ApiTask<Void>(controller.context!!, "") {
        private val weakController = WeakReference(controller)

        override fun onPreExecute() {
            super.onPreExecute()
            weakController.get()?.let {
                it.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            }
        }

        override fun doInBackground(): Void? {
            weakController.get()?.let {
                // The call's result is not used here, and this task never calls refreshView.
                AccountApi.getInstance().myProfile()
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            weakController.get()?.let {
                // Uses safe calls, unlike onPreExecute, because the view may have been torn down
                // while the request ran; the spinner is then left alone.
                it.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
            }
        }
    }
}
