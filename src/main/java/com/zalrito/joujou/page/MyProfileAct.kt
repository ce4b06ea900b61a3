/*
 * Shows the signed-in user's profile and lets them change the avatar, nickname, gender and
 * birthday, or open the address screen. Each dialog or picker ends by starting an EditTask, which
 * sends the new value through AccountApi. The views are filled from the stored UserProfile at
 * creation and redrawn whenever a UserProfileEvent arrives on the EventBus. For that reason the
 * registration in onCreate must stay paired with the unregistration in onDestroy. Changing the
 * avatar is a chain of three steps: the photo picker result, then a square UCrop crop, then the
 * upload of the cropped file's path.
 */
package com.zalrito.joujou.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.R
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.UserProfileEvent
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiException
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import com.zalrito.joujou.utils.UriHelper
import com.zalrito.joujou.widget.GlideRoundTransform
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.yalantis.ucrop.UCrop

import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar

import kotlinx.android.synthetic.main.act_my_profile.*

import me.iwf.photopicker.PhotoPicker

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyProfileAct : BaseAct() {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MyProfileAct::class.java))
        }
    }

    /**
     * Task codes that EditTask switches on to choose the AccountApi call; they only need to differ
     * from one another.
     */
    private val EDIT_NICKNAME = 0x101
    private val EDIT_AVATAR = 0x102
    private val EDIT_BIRTHDAY = 0x103
    private val EDIT_GENDER = 0x104

    private var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_profile)
        showBackBtn()
        EventBus.getDefault().register(this)

        ll_avatar.setOnClickListener { photoPick() }
        ll_nickname.setOnClickListener { showNicknameDialog() }
        ll_gender.setOnClickListener { showGenderDialog() }
        ll_birthday.setOnClickListener { showBirthdayDialog() }
        ll_address.setOnClickListener { AddressAct.launch(context) }

        refreshView(UserProfile.read())
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread so refreshView can touch views; this subscription is how the
     * screen picks up profile changes while it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserProfileEvent(event: UserProfileEvent) {
        refreshView(event.profile)
    }

    private fun refreshView(user: UserProfile) {
        // The default avatar shows while the image loads and again if loading fails.
        Glide.with(this).load(user.avatar)
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .crossFade()
                .transform(GlideRoundTransform(context, 80))
                .into(img_avatar)
        text_nickname.text = user.nickname
        text_mobile.text = user.mobileNumber

        text_gender.text = user.genderStr
        text_birthday.text = TimeHelper.parseToDate(user.birthday)
    }

    private fun photoPick() {
        // Allows one photo, with camera capture and without GIFs; 0xe9 is the request code matched
        // in onActivityResult.
        PhotoPicker.builder().setPhotoCount(1).setShowCamera(true).setShowGif(false)
                .setPreviewEnabled(true).start(this, 0xe9)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and crops fall through and do nothing; a failed crop shows its error.
        if (resultCode == Activity.RESULT_OK || resultCode == UCrop.RESULT_ERROR) {
            // Chooses the branch key: a failed crop is keyed by its result code so it reaches the
            // RESULT_ERROR branch, while a success is keyed by its request code. For example, the
            // picker returning RESULT_OK with request 0xe9 takes the first branch, and a failed
            // crop takes the last one whatever request it answered.
            when (if (resultCode == UCrop.RESULT_ERROR) resultCode else requestCode) {
                0xe9 -> {
                    if (data != null) {
                        val selectMediaList = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS)
                        if (selectMediaList != null && selectMediaList.size > 0) {
                            // Only the first path is used, which matches the one-photo limit set
                            // in photoPick.
                            val file = File(selectMediaList[0])
                            if (!file.exists()) {
                                Toast.makeText(context, "选择的图片文件不存在", Toast.LENGTH_SHORT).show()
                                return
                            }
                            // The crop output goes to a new location from UriHelper; if none is
                            // available, the pick is dropped without a message.
                            val newUrl = UriHelper.newImageUrl
                            if (newUrl != null) {
                                // Square crop capped at 100 by 100 pixels; UCrop reports back to
                                // this same method through REQUEST_CROP or RESULT_ERROR.
                                UCrop.of(Uri.fromFile(file), newUrl)
                                        .withAspectRatio(1f, 1f)
                                        .withMaxResultSize(100, 100).start(this)
                            }
                        }
                    }
                }
                UCrop.REQUEST_CROP -> {
                    if (data != null) {
                        val uri = UCrop.getOutput(data)
                        if (uri != null) {
                            // editAvatar receives the cropped image's file path, not its URI.
                            EditTask(this, EDIT_AVATAR, "正在修改头像...", UriHelper.getPathByUri(context, uri)!!).execute()
                        }
                    }
                }
                UCrop.RESULT_ERROR -> {
                    if (data != null) {
                        if (UCrop.getError(data) != null) {
                            Toast.makeText(context, UCrop.getError(data)?.message ?: "", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    private fun showNicknameDialog() {
        MaterialDialog.Builder(context)
                .title("修改昵称")
                .content("输入新的昵称")
                .positiveText("修改").negativeText("取消")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("昵称", text_nickname.text.toString().trim(), { dialog, input ->
                    val actionButton = dialog.getActionButton(DialogAction.POSITIVE)
                    // Keeps the confirm button disabled while the trimmed input is empty, for
                    // example when only spaces are typed.
                    actionButton.isEnabled = input.trim().isNotEmpty()
                }).onPositive { dialog, which ->
            val inputText = dialog.inputEditText!!.text.toString().trim()
            // The text is trimmed again here, and only a non-blank nickname is sent.
            if (inputText.isNotEmpty()) {
                EditTask(this, EDIT_NICKNAME, "正在修改昵称……", inputText).execute()
            }
        }.show()
    }

    private fun showGenderDialog() {
        MaterialDialog.Builder(context).title("修改性别")
                .items("男", "女")
                .itemsCallback { dialog, itemView, position, text ->
                    if (text == "男" || text == "女") {
                        // Maps the chosen label to the value sent to editGender; the guard ignores
                        // any other text.
                        val sex = if (text == "男") "MALE" else "FEMALE"
                        EditTask(this, EDIT_GENDER, "正在修改性别……", sex).execute()
                    }
                }.show()
    }

    private fun showBirthdayDialog() {
        val ld = TimeHelper.parseToISODateTime(UserProfile.read().birthday)
        // The picker counts months from zero, hence monthOfYear - 1 below and + 1 in the listener.
        // For example, choosing 5 March 1990 yields monthOfYear 2 and the string "1990-3-5", with
        // no zero padding.
        val dpd = DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int -> editBirthday("$year-${monthOfYear + 1}-$dayOfMonth") },
                ld.year, ld.monthOfYear - 1, ld.dayOfMonth
        )
        // The selectable range runs from 1 January 1960 (Calendar month 0) to the current day.
        val min = Calendar.getInstance()
        min.set(1960, 0, 1)
        dpd.minDate = min
        dpd.maxDate = Calendar.getInstance()
        dpd.isCancelable = true
        dpd.setTitle("请选择生日")
        dpd.dismissOnPause(true)
        dpd.showYearPickerFirst(true)
        dpd.setThemeDark(false)
        dpd.show(fragmentManager, "")

    }

    private fun editBirthday(dateString: String) {
        if (dateString.isEmpty()) {
            Toast.makeText(context, "生日不能为空", Toast.LENGTH_SHORT).show()
        } else {
            EditTask(this, EDIT_BIRTHDAY, "正在修改生日……", dateString).execute()
        }
    }

    /**
     * Runs one profile edit. task picks the AccountApi method, and content is the new value, or
     * the file path for the avatar. The activity is held weakly so that a pending task does not
     * keep a closed screen alive.
     */
    private class EditTask(controller: MyProfileAct, val task: Int, message: String, val content: String) : ApiTask<Void>(controller.context, message) {
        private val weakController: WeakReference<MyProfileAct> = WeakReference(controller)

        @Throws(ApiException::class)
        override fun doInBackground(): Void? {
            val controller = weakController.get()
            // If the activity is already gone, no request is made and null is returned. AccountApi
            // failures propagate out of doInBackground as ApiException.
            if (controller != null) {
                when (task) {
                    controller.EDIT_NICKNAME -> AccountApi.getInstance().editNickname(content)
                    controller.EDIT_AVATAR -> AccountApi.getInstance().editAvatar(content)
                    controller.EDIT_BIRTHDAY -> AccountApi.getInstance().editBirthday(content)
                    controller.EDIT_GENDER -> AccountApi.getInstance().editGender(content)
                }
            }
            return null
        }
    }

}
