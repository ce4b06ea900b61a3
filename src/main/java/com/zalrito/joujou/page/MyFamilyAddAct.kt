/*
 * Screen for adding a family member: the user types a nickname, picks one label from a
 * three-column grid, can pick and crop an avatar photo, then submits. The avatar takes two steps:
 * PhotoPicker returns a file path, that file goes to UCrop, and the crop result sets avatarPath
 * and shows the image. checkedLabel is shared by the grid adapter, which writes it on tap, and
 * addMember, which reads it. AddTask calls AccountApi.addMember off the main thread and closes the
 * screen only when the call reports no error.
 */
package com.zalrito.joujou.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.widget.CheckedTextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalrito.joujou.R
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.UriHelper
import com.zalrito.joujou.widget.GlideRoundTransform
import com.yalantis.ucrop.UCrop

import java.io.File
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.act_my_family_add.*
import me.iwf.photopicker.PhotoPicker

class MyFamilyAddAct : BaseAct() {
    /**
     * The activity itself, used for toasts and handed to the ApiTask base constructor.
     */
    private var context: Context = this
    private val familyLabels = arrayListOf("老公", "老婆", "宝宝", "爸爸", "妈妈", "公公", "婆婆", "岳父", "岳母")
    /**
     * Adapter position of the tapped label, which is also its index in familyLabels; -1 means
     * nothing chosen yet, and addMember rejects that.
     */
    internal var checkedLabel = -1
    /**
     * Stays empty until a crop succeeds, so a member can be submitted with an empty avatar path.
     */
    private var avatarPath = ""
    internal var adapter = LabelAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_my_family_add)
        showBackBtn()

        // Three labels per row, so the nine labels fill three rows.
        recycler_view.layoutManager = GridLayoutManager(context, 3)
        recycler_view.adapter = adapter
        adapter.setNewData(familyLabels)
        img_avatar.setOnClickListener { photoPick() }
        btn_add.setOnClickListener { addMember() }
    }

    private fun addMember() {
        val nickname = edit_nickname.text.toString().trim()
        if (nickname.isEmpty()) {
            Toast.makeText(context, "请输入成员昵称", Toast.LENGTH_SHORT).show()
            return
        }
        if (checkedLabel < 0) {
            Toast.makeText(context, "请选择成员标签", Toast.LENGTH_SHORT).show()
            return
        }
        // The index is valid because the adapter holds this same list in the same order.
        val label = familyLabels[checkedLabel]
        AddTask(this, label, nickname, avatarPath).execute()
    }

    private class AddTask(controller: MyFamilyAddAct, val label: String, val nickname: String, val avatar: String) : ApiTask<Void>(controller.context, "正在添加家庭会员...") {
        /**
         * Held weakly so a pending task does not keep a closed screen alive; if the activity is
         * gone, the request is skipped and nothing is finished.
         */
        private val weakController = WeakReference<MyFamilyAddAct>(controller)

        override fun doInBackground(): Void? {
            if (weakController.get() != null) {
                AccountApi.getInstance().addMember(label, nickname, avatar)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            // isError comes from ApiTask; on failure the form stays open so the user can retry.
            if (weakController.get() == null || isError) {
                return
            }
            weakController.get()!!.finish()
        }
    }

    private fun photoPick() {
        PhotoPicker.builder().setPhotoCount(1).setShowCamera(true).setShowGif(false).setPreviewEnabled(true).start(this, PhotoPicker.REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results and UCrop errors go on; any other result, such as a cancel, is
        // ignored.
        if (resultCode != Activity.RESULT_OK && resultCode != UCrop.RESULT_ERROR) {
            return
        }

        when {
            // Branch order matters: a failed crop returns UCrop.RESULT_ERROR, so the error branch
            // must come before the REQUEST_CROP branch, or a failed crop would be read as output.
            requestCode == PhotoPicker.REQUEST_CODE -> {
                if (data == null) {
                    return
                }
                val photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS)
                // The picker is limited to one photo, so only the first path is used.
                if (photos != null && photos.size > 0) {
                    val file = File(photos[0])
                    if (!file.exists()) {
                        Toast.makeText(context, "选择的图片文件不存在", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // With no target Uri the crop is skipped without any message.
                    val targetUri = UriHelper.newImageUrl ?: return
                    // Square crop whose result is at most 100 by 100 pixels.
                    UCrop.of(Uri.fromFile(file), targetUri)
                            .withAspectRatio(1f, 1f)
                            .withMaxResultSize(100, 100)
                            .start(this)
                }
            }
            resultCode == UCrop.RESULT_ERROR -> {
                if (data == null || UCrop.getError(data) == null) {
                    return
                }
                val error = UCrop.getError(data)
                val message = error?.message ?: ""
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            requestCode == UCrop.REQUEST_CROP -> {
                if (data == null) {
                    return
                }
                val uri = UCrop.getOutput(data) ?: return
                // Stores the resolved path so a later addMember sends it, then shows it rounded,
                // with the default avatar while loading or on failure.
                avatarPath = UriHelper.getPathByUri(context, uri)!!
                Glide.with(this)
                        .load(avatarPath)
                        .error(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar)
                        .crossFade()
                        .transform(GlideRoundTransform(this.context, 80))
                        .into(img_avatar)
            }
        }
    }

    inner class LabelAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.row_my_family_label, null) {
        override fun convert(helper: BaseViewHolder, label: String) {
            val textItem = helper.getView<CheckedTextView>(R.id.text_item)
            textItem.text = label
            // A row shows as checked only when its position matches checkedLabel.
            textItem.isChecked = checkedLabel == helper.adapterPosition

            // Redrawing every row after a tap unchecks the previous choice, so only one label is
            // ever checked.
            textItem.setOnClickListener {
                checkedLabel = helper.adapterPosition
                adapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MyFamilyAddAct::class.java))
        }
    }
}
