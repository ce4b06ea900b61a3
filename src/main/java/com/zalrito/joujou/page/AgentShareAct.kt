/*
 * Shows an agent's invite QR code next to the signed-in user's nickname and avatar, and lets the
 * user save the code panel as a PNG or open a share sheet. The AgentUser arrives as the parcelable
 * "user" extra set by launch(). onNewIntent reads it and starts GenerateTask, which encodes
 * bindURL into a bitmap and puts it into img_qrcode. Saving draws rl_qrcode into a bitmap, asks
 * for storage permission, and writes the file only after permission is granted. The share menu
 * item passes the same user to AgentShareFg.
 */
package com.zalrito.joujou.page

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.zalrito.joujou.R
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.widget.GlideRoundTransform
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener

import kotlinx.android.synthetic.main.act_agent_share.*

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class AgentShareAct: BaseAct() {
    /**
     * Alias of the activity, used by toasts, dialogs and GenerateTask's base constructor.
     */
    private val context: Context = this
    /**
     * Starts as an empty AgentUser and is replaced by the intent extra; the share menu passes
     * whatever value is current.
     */
    private var user = AgentUser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_agent_share)
        showBackBtn()

        // Called directly so the launching intent takes the same path as later intents; this loads
        // user and starts QR generation before the profile views are filled.
        onNewIntent(intent)

        // Nickname and avatar come from UserProfile, not from the AgentUser passed in the intent.
        val profile = UserProfile.read()
        text_nickname.text = profile.nickname

        // The default avatar shows while the image loads and also when loading fails.
        Glide.with(this).load(profile.avatar)
            .error(R.drawable.default_avatar)
            .placeholder(R.drawable.default_avatar)
            .crossFade()
            .transform(GlideRoundTransform(context, 80))
            .into(img_avatar)

        btn_save.setOnClickListener {
            saveViewToPicture(rl_qrcode)
        }
    }

    private fun saveViewToPicture(view: View) {
        // ARGB_8888 uses 4 bytes per pixel, so a 600x800 view needs 600*800*4 = 1,920,000 bytes,
        // about 1.9 MB.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val cav = Canvas(bmp)
        // White is painted first, so transparent parts of the view come out white in the PNG.
        cav.drawColor(Color.WHITE)
        // Lays the view out at the origin with its current size, so it draws from the bitmap's
        // top-left corner.
        view.layout(0, 0, view.width, view.height)
        view.draw(cav)
        // The callback uses this profile to build the file name.
        val profile = UserProfile.read()
        // The bitmap is already drawn at this point, so the permission callback only has to write
        // it out.
        AndPermission
            .with(this)
            .requestCode(300)
            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .rationale { _, rationale ->
                AndPermission.rationaleDialog(context, rationale).show()
            }
            .callback(object: PermissionListener {
                @SuppressLint("MissingPermission")
                override fun onSucceed(requestCode: Int, grantedPermissions: List<String?>) {
                    // 300 matches the requestCode set above; callbacks with any other code are
                    // ignored.
                    if (requestCode == 300) {
                        try {
                            val isHasSDCard = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                            val sdRoot = Environment.getExternalStorageDirectory()
                            // The file goes in the external storage root and is named after the
                            // nickname; FileOutputStream overwrites an existing file with the same
                            // name.
                            val file = File(sdRoot,"${profile.nickname}的合伙人二维码.PNG")
                            if (isHasSDCard) {
                                // PNG is lossless, so the quality value 90 has no effect on the
                                // output.
                                FileOutputStream(file).use { fos ->
                                    bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)

                                    // Let the gallery pick up the saved image
                                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                    val uri = Uri.fromFile(file)
                                    intent.data = uri
                                    sendBroadcast(intent)

                                    fos.flush()
                                    fos.close()
                                    Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // A missing or unmounted card is sent into the same catch, so the
                                // user sees the failure toast.
                                throw Exception("创建文件失败!")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(context, "保存失败！", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // If permission is denied, a dialog tells the user to take a screenshot instead.
                override fun onFailed(requestCode: Int, deniedPermissions: List<String?>) {
                    if (requestCode == 300) {
                        MaterialDialog.Builder(context)
                            .title("提示")
                            .content("您已拒绝程序保存二维码到相册，请自行截屏保存。")
                            .positiveText("我知道了")
                            .show()
                    }
                }
            })
            .start()
        view.destroyDrawingCache()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Replaces user with the extra that launch() stores under the key "user".
            user = intent.getParcelableExtra<AgentUser>("user")
            // Every delivered intent starts a new encoding task for the current bindURL.
            GenerateTask(this, user.bindURL).execute()
        }
    }

    /**
     * Home is also handled in BaseAct; here the share item is added, which opens AgentShareFg with
     * the current user.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_share -> {
                AgentShareFg.show(supportFragmentManager, user)
                true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    /**
     * Encodes url into a QR bitmap for the activity. It holds the activity only through a
     * WeakReference, so a finished activity can be collected while the task runs; both steps skip
     * their work once the reference is cleared.
     */
    private class GenerateTask(controller: AgentShareAct, val url: String): ApiTask<Bitmap>(controller.context, "") {
        private val weakController = WeakReference(controller)

        override fun doInBackground(): Bitmap? {
            // 200 is the size argument passed to the encoder; when the activity is gone, the
            // result is null and nothing is encoded.
            return if (weakController.get() == null) null else QRCodeEncoder.syncEncodeQRCode(url, 200)
        }

        override fun onPostExecute(t: Bitmap?) {
            super.onPostExecute(t)
            val controller = weakController.get()
            // t is dereferenced only when the activity still exists and ApiTask reports no error.
            if (controller != null && !isError()) {
                controller.img_qrcode.setImageBitmap(t!!)
            }
        }
    }

    companion object {
        /**
         * Entry point for this page; the "user" extra it sets is what onNewIntent reads.
         */
        fun launch(context: Context, user: AgentUser) {
            context.startActivity(Intent(context, AgentShareAct::class.java).putExtra("user", user))
        }
    }
}
