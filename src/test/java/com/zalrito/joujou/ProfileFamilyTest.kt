/*
 * Drives the profile and family screens and checks that each edit reaches the stub store and shows
 * on screen. Dialogs are answered through their MaterialDialog buttons or found labels. Activities
 * started for a result (photo picker, crop) are replayed with shadowOf(...).receiveResult, so the
 * screen carries on as if the user had picked or cropped. user() looks the account up in the store
 * on every call, so until{} sees the latest server writes. NumericAddressShadow at the end changes
 * host-name parsing for the avatar upload and download.
 */
package com.zalrito.joujou

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.page.*
import me.iwf.photopicker.PhotoPicker
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class ProfileFamilyTest : AppTest() {
    /**
     * !! throws when the store has no account for the number.
     */
    private fun user(mobile: String) = store.userByMobile(mobile)!!
    private fun Activity.tv(id: Int) = findViewById<TextView>(id)
    /**
     * The cast throws if the latest dialog is not a MaterialDialog, which fails the test at the
     * step that expected one.
     */
    private fun md() = dialog() as MaterialDialog
    /**
     * Null when no row's texts contain text; the family tests poll on this to wait for rows to
     * appear or vanish.
     */
    private fun row(a: Activity, text: String) = rows(a).firstOrNull { text in texts(it) }

    @Test
    fun profileEditsReachServer() {
        val mobile = "13850000000"
        login(mobile)
        val act = open<MyProfileAct>()
        act.findViewById<View>(R.id.ll_nickname).performClick()
        md().inputEditText!!.setText("小久")
        md().getActionButton(DialogAction.POSITIVE).performClick()
        // Waits for both the store and the on-screen label, since the save and the refresh happen
        // asynchronously.
        until { user(mobile).nickname == "小久" && act.tv(R.id.text_nickname).text == "小久" }

        act.findViewById<View>(R.id.ll_gender).performClick(); run()
        (find(dialog()!!.window!!.decorView, "女")!!.parent as View).performClick()
        // The store keeps the value "FEMALE" while the screen shows the label.
        until { user(mobile).gender == "FEMALE" && act.tv(R.id.text_gender).text == "女" }

        act.findViewById<View>(R.id.ll_birthday).performClick(); run()
        // The date picker is registered under an empty tag.
        val dpd = act.fragmentManager.findFragmentByTag("") as DatePickerDialog
        // The month index is zero-based here: 2 becomes March, so the store gets 2000-03-05 and
        // the screen shows 2000/03/05.
        dpd.onDayOfMonthSelected(2000, 2, 5)
        dpd.view!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        until { user(mobile).birthday == "2000-03-05" && act.tv(R.id.text_birthday).text == "2000/03/05" }

        act.findViewById<View>(R.id.ll_avatar).performClick()
        // The avatar row starts the photo picker for a result.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals("me.iwf.photopicker.PhotoPickerActivity", pick.intent.component!!.className)
        // Writes a real 8×8 JPEG so the picked path exists and can be read.
        val src = File(app.cacheDir, "pick.jpg").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, arrayListOf(src.path)))
        // A valid pick leads straight on to the crop screen.
        val crop = shadowOf(act).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // Copies the source bytes to the crop output URI, standing in for the cropped image.
        val bytes = src.readBytes().also { File(out.path!!).writeBytes(it) }
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        // The store keeps a path under "/oss/", while the local profile keeps a full URL ending in
        // that path.
        until { user(mobile).avatar.startsWith("/oss/") && UserProfile.read().avatar.endsWith(user(mobile).avatar) }
        // Downloads the URL and compares bytes, which needs the OSS URL built from a host name;
        // see NumericAddressShadow.
        assertArrayEquals(bytes, URL(UserProfile.read().avatar).readBytes())
    }

    @Test
    fun profileIgnoresBlankNicknameMissingPhotoAndCancelledCrop() {
        val mobile = "13850000001"
        login(mobile)
        val act = open<MyProfileAct>()
        act.findViewById<View>(R.id.ll_nickname).performClick()
        md().inputEditText!!.setText("   ")
        // A blank nickname is dropped without a toast, and the store keeps the name the account
        // started with.
        md().getActionButton(DialogAction.POSITIVE).performClick()
        run()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("用户0001", user(mobile).nickname)

        act.findViewById<View>(R.id.ll_avatar).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, arrayListOf(File(app.cacheDir, "none.jpg").path)))
        // A picked path with no file gives a toast, and no crop screen is started.
        assertEquals("选择的图片文件不存在", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivityForResult)

        // A three-byte file is enough to pass the existence check and reach the crop screen.
        val src = File(app.cacheDir, "pick2.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        act.findViewById<View>(R.id.ll_avatar).performClick()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, arrayListOf(src.path)))
        val crop = shadowOf(act).nextStartedActivityForResult
        // Cancelling the crop uploads nothing, so the avatar stays empty.
        shadowOf(act).receiveResult(crop.intent, Activity.RESULT_CANCELED, null)
        run()
        assertEquals("", user(mobile).avatar)
    }

    @Test
    fun familyUpgradeAddBindDelete() {
        val mobile = "13850000010"
        login(mobile)
        // Gaining focus is what shows the upgrade prompt for an account that is not yet a parent.
        val act = open<MyFamilyAct>().apply { onWindowFocusChanged(true) }
        md().getActionButton(DialogAction.POSITIVE).performClick()
        val me = user(mobile)
        // After the upgrade the parent's parentID equals its own userID, and the parent row shows
        // in the list.
        until { me.isParent && me.parentID.toLong() == me.userID && row(act, "家长") != null }

        shadowOf(act).clickMenuItem(R.id.menu_family_add)
        val add = next<MyFamilyAddAct>()
        add.tv(R.id.edit_nickname).text = "小宝"
        run()
        // Picks the third row of the add form, which gives the member the label checked below.
        rows(add)[2].findViewById<View>(R.id.text_item).performClick()
        add.findViewById<View>(R.id.btn_add).performClick()
        until { add.isFinishing }
        // New members are found by their parentID pointing at the parent's userID.
        val member = store.users.values.first { it.parentID.toLong() == me.userID && it.nickname == "小宝" }
        assertEquals("宝宝", member.label)
        until { row(act, "小宝") != null }

        val alert = row(act, "小宝")!!.findViewById<View>(R.id.txt_bind_alert)
        // A member without a mobile number shows the bind alert.
        assertEquals(View.VISIBLE, alert.visibility)
        alert.performClick()
        val bind = next<MyFamilyBindAct>()
        bind.tv(R.id.edit_mobile).text = "13850000011"
        bind.findViewById<View>(R.id.btn_code).performClick()
        // Waits until the store has issued a code, then types that code, so the test never needs
        // its value.
        until { store.smsCodes["13850000011"] != null }
        bind.tv(R.id.edit_code).text = store.smsCodes["13850000011"]
        bind.findViewById<View>(R.id.btn_bind).performClick()
        until { bind.isFinishing }
        assertEquals("13850000011", member.mobileNumber)
        // Once bound, the alert turns INVISIBLE rather than GONE.
        until { row(act, "小宝")?.findViewById<View>(R.id.txt_bind_alert)?.visibility == View.INVISIBLE }

        row(act, "小宝")!!.performLongClick()
        // On the delete dialog shown by a long press, NEGATIVE is the button that confirms the
        // delete.
        md().getActionButton(DialogAction.NEGATIVE).performClick()
        until { !store.users.containsKey(member.userID) && row(act, "小宝") == null }
    }

    @Test
    fun familyGuardsAndFormChecks() {
        login("13850000020")
        // Losing focus after gaining it must not add a second prompt, so exactly one dialog is
        // showing.
        val plain = open<MyFamilyAct>().apply { onWindowFocusChanged(true); onWindowFocusChanged(false) }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        // Declining the upgrade closes the screen and leaves parentID at -1.
        md().getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(plain.isFinishing)
        assertEquals(-1, user("13850000020").parentID)

        login("13850000021")
        // Upgrading through the API first means the screen opens with no prompt.
        AccountApi.instance.upgradeFamily()
        val act = open<MyFamilyAct>().apply { onWindowFocusChanged(true) }
        until { row(act, "家长") != null }
        assertNull(dialog())
        // The parent's own row does not handle a long press, so performLongClick returns false.
        assertFalse(row(act, "家长")!!.performLongClick())

        val add = open<MyFamilyAddAct>()
        add.findViewById<View>(R.id.btn_add).performClick()
        assertEquals("请输入成员昵称", ShadowToast.getTextOfLatestToast())
        add.tv(R.id.edit_nickname).text = "小宝"
        add.findViewById<View>(R.id.btn_add).performClick()
        assertEquals("请选择成员标签", ShadowToast.getTextOfLatestToast())
        run()
        // Only the parent matches its own userID, so the failed form checks added no member.
        assertEquals(1, store.users.values.count { it.parentID.toLong() == user("13850000021").userID })

        val bind = open<MyFamilyBindAct>()
        // Seven digits fail the mobile check before any request, so the screen stays open.
        bind.tv(R.id.edit_mobile).text = "1385000"
        bind.tv(R.id.edit_code).text = "123456"
        bind.findViewById<View>(R.id.btn_bind).performClick()
        assertEquals("请输入有效的手机号", ShadowToast.getTextOfLatestToast())
        assertFalse(bind.isFinishing)
    }
}

/** As on a device, a host name (the server setting's "localhost") is no numeric address; Robolectric's own shadow resolves
 *  it, which sends the OSS SDK to its IP branch and a "//key" URL. Registered in robolectric.properties. */
@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
object NumericAddressShadow {
    @JvmStatic @Implementation
    fun parseNumericAddressNoThrow(address: String): InetAddress? =
            if (address.any { it.isLetter() } && ':' !in address) null else runCatching { InetAddress.getByName(address) }.getOrNull()
}
