/*
 * Lets the user pick one of five family-planning states and, for the two dated states, a due date
 * or birthday, then saves the resulting text through AccountApi. changeState sets babyState, the
 * icon highlight and baby together. showDatePicker then overwrites baby with a dated sentence.
 * Confirm sends whatever baby holds at that moment through BabyInfoTask. A successful save leaves
 * through onBackPressed, which always opens MainActivity and finishes this screen.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.zalrito.joujou.MainActivity
import com.zalrito.joujou.R
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.net.api.ApiTask
import com.zalrito.joujou.utils.TimeHelper
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.lang.ref.WeakReference
import java.util.Calendar
import org.joda.time.DateTime

class MyBabyAct : BaseAct() {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MyBabyAct::class.java))
        }
    }

    /**
     * Refers to the activity itself; BabyInfoTask and onBackPressed use it as their Context.
     */
    private val context = this

    /**
     * Codes for babyState; only their distinctness matters, since they are compared in changeState
     * and showDatePicker and are never sent to the server.
     */
    private val BABY_PREPARE = 1
    private val BABY_PREGNANT = 2
    private val BABY_HAVING = 3
    private val BABY_NONE = 4
    private val BABY_OTHER = 5

    private var babyState = BABY_PREPARE
    /**
     * This is the exact text sent on confirm. PREGNANT and HAVING clear it, so it stays blank until
     * a date is picked.
     */
    private var baby: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_baby)
        showBackBtn()

        findViewById<ImageView>(R.id.img_baby_prepare).setOnClickListener {
            changeState(BABY_PREPARE)
        }
        findViewById<ImageView>(R.id.img_baby_pregnant).setOnClickListener {
            changeState(BABY_PREGNANT)
        }
        findViewById<ImageView>(R.id.img_baby_having).setOnClickListener {
            changeState(BABY_HAVING)
        }
        findViewById<ImageView>(R.id.img_baby_other).setOnClickListener {
            changeState(BABY_OTHER)
        }
        findViewById<ImageView>(R.id.img_baby_none).setOnClickListener {
            changeState(BABY_NONE)
        }
        findViewById<TextView>(R.id.text_baby_info).setOnClickListener{
            showDatePicker()
        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // baby is read at click time, so the latest state change or date pick is what gets
            // saved.
            BabyInfoTask(this, baby).execute()
        }

        // Applied explicitly so the icons, baby and the hidden date row all match the default
        // state when the screen opens.
        changeState(BABY_PREPARE)
    }

    private fun showDatePicker() {
        // With current year Y, the range runs from 1 January of Y-15 to 31 December of Y+1;
        // Calendar months are 0-based, so 0 and 11 mean January and December.
        val thisYear = DateTime.now().year

        val earliestDay = Calendar.getInstance()
        earliestDay.set(thisYear - 15, 0, 1)
        val latestDay = Calendar.getInstance()
        latestDay.set(thisYear + 1, 11, 31)

        // Only the two dated states open a picker; for the others the date row is hidden, so this
        // method does nothing.
        if (babyState == BABY_PREGNANT || babyState == BABY_HAVING) {
            // The dialog opens on the stored user birthday; Joda months run 1–12 while the picker
            // takes 0–11, hence monthOfYear - 1.
            val birthday = TimeHelper.parseToISODateTime(UserProfile.read().birthday)
            val datePickerDialog = DatePickerDialog.newInstance(
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePickerDialog, year: Int, month: Int, day: Int) {
                            // The picker gives a 0-based month, so month + 1 is shown: month 0 and
                            // day 5 produce 1月5日 after the year.
                            baby = (if (babyState == BABY_PREGNANT) "宝宝预产期：" else "宝宝生日：") + "$year" + "年" + (month + 1) + "月" + day + "日"
                            findViewById<TextView>(R.id.text_baby_info).text = baby
                        }
                    },
                    birthday.year, birthday.monthOfYear - 1, birthday.dayOfMonth
            )
            // A due date may fall from today to the end of next year, and a birthday from the
            // earliest day to today, so neither can land on the wrong side of today.
            if (babyState == BABY_PREGNANT) {
                datePickerDialog.minDate = Calendar.getInstance()
                datePickerDialog.maxDate = latestDay
            } else {
                datePickerDialog.minDate = earliestDay
                datePickerDialog.maxDate = Calendar.getInstance()
            }
            datePickerDialog.isCancelable = true
            datePickerDialog.setTitle(if (babyState == BABY_PREGNANT) "请选择宝宝预产期：" else "请选择宝宝生日：")
            datePickerDialog.dismissOnPause(true)
            datePickerDialog.showYearPickerFirst(true)
            datePickerDialog.isThemeDark = false
            datePickerDialog.show(fragmentManager, "")
        }
    }

    /**
     * Resets all five icons to their normal image, then marks only the target, so exactly one is
     * highlighted. It also replaces baby with that state's fixed text, or clears it for the dated
     * states, which discards any earlier date pick.
     */
    private fun changeState(target: Int) {
        babyState = target

        findViewById<ImageView>(R.id.img_baby_prepare).setImageResource(R.drawable.ic_baby_prepare_normal)
        findViewById<ImageView>(R.id.img_baby_pregnant).setImageResource(R.drawable.ic_baby_pregnant_normal)
        findViewById<ImageView>(R.id.img_baby_having).setImageResource(R.drawable.ic_baby_having_normal)
        findViewById<ImageView>(R.id.img_baby_other).setImageResource(R.drawable.ic_baby_other_normal)
        findViewById<ImageView>(R.id.img_baby_none).setImageResource(R.drawable.ic_baby_none_normal)
        when (babyState) {
            BABY_PREPARE -> {
                findViewById<ImageView>(R.id.img_baby_prepare).setImageResource(R.drawable.ic_baby_prepare_selected)
                baby = "备孕中"
                findViewById<TextView>(R.id.text_baby_info).visibility = View.GONE
            }
            BABY_PREGNANT -> {
                findViewById<ImageView>(R.id.img_baby_pregnant).setImageResource(R.drawable.ic_baby_pregnant_selected)
                baby = ""
                findViewById<TextView>(R.id.text_baby_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_baby_info).text = "点击选择宝宝预产期"
            }
            BABY_HAVING -> {
                findViewById<ImageView>(R.id.img_baby_having).setImageResource(R.drawable.ic_baby_having_selected)
                baby = ""
                findViewById<TextView>(R.id.text_baby_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_baby_info).text = "点击选择宝宝生日"
            }
            BABY_OTHER -> {
                findViewById<ImageView>(R.id.img_baby_other).setImageResource(R.drawable.ic_baby_other_selected)
                baby = "其他"
                findViewById<TextView>(R.id.text_baby_info).visibility = View.GONE
            }
            BABY_NONE -> {
                findViewById<ImageView>(R.id.img_baby_none).setImageResource(R.drawable.ic_baby_none_selected)
                baby = "暂未考虑"
                findViewById<TextView>(R.id.text_baby_info).visibility = View.GONE
            }
        }
    }

    /**
     * baby is captured at construction, so a later state change cannot alter a save in flight; the
     * activity is held weakly so a slow save does not keep a closed screen alive.
     */
    private class BabyInfoTask(controller: MyBabyAct, val baby: String) : ApiTask<Void>(controller.context, "正在保存……") {
        private val weakController = WeakReference(controller)

        override fun doInBackground(): Void? {
            weakController.get()?.let {
                AccountApi.getInstance().saveBabyInfo(baby)
            }
            return null
        }

        override fun onPostExecute(t: Void?) {
            super.onPostExecute(t)
            weakController.get()?.let {
                // isError comes from ApiTask; the screen closes only when the save succeeds, and
                // otherwise the user stays on it.
                if (!isError) {
                    it.onBackPressed()
                }
            }
        }
    }

    /**
     * Back and every successful save go to MainActivity and finish this activity, instead of
     * returning to whatever screen opened it.
     */
    override fun onBackPressed() {
        MainActivity.launch(context)
        finish()
    }
}
