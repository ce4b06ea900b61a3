/*
 * Shows a swipeable run of guide images with an enter button that leads to login or the main
 * screen, depending on the stored session. The companion keeps the last seen app version code in
 * shared preferences, so callers can use isFirstIn to decide whether to show the guide.
 */
package com.zalrito.joujou.page

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zalrito.joujou.Constant
import com.zalrito.joujou.MainActivity
import com.zalrito.joujou.MyApp
import com.zalrito.joujou.R
import com.zalrito.joujou.models.TokenKeeper
import com.stx.xhb.xbanner.XBanner
import kotlinx.android.synthetic.main.act_guide.*

class GuideAct : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_guide)

    // An invalid session opens login with the task cleared, otherwise the main screen opens;
    // either way the guide then finishes.
    btn_in.setOnClickListener {
      if (!TokenKeeper.read().isSessionValid) {
        LoginAct.launchBySingleTask(this)
      } else {
        MainActivity.launch(this)
      }
      finish()
    }

    val guides = listOf(
      R.drawable.guide_first,
      R.drawable.guide_second,
      R.drawable.guide_third,
      R.drawable.guide_fourth,
      R.drawable.guide_fifty)
    banner.setData(guides, null)
    banner.setmAdapter(XBanner.XBannerAdapter { _, model, view, _ ->
      Glide.with(this@GuideAct)
          .load(model as Int)
          .into(view as ImageView)
    })
    banner.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      override fun onPageSelected(position: Int) {
        // Only the last page shows the enter button and hides the indicators; with five images
        // that is position 4.
        banner.setPointsIsVisible(position != guides.size - 1)
        btn_in.visibility = if (position != guides.size - 1) View.GONE else View.VISIBLE
      }
    })
  }

  // Left empty, so the guide can only be left through the enter button.
  override fun onBackPressed() {}

  companion object {
    private var SP_FILE: String = Constant.SPFILENAME.GUIDE
    private var SP_KEY_VERSION_CODE: String = "version_code"

    fun launch(context: Context) {
      context.startActivity(Intent(context, GuideAct::class.java))
    }

    /**
     * Always stores the installed version code, and treats a missing stored code as 1, so it
     * returns true once per upgrade: a stored 3 with an installed 4 gives true, and the next call
     * gives false.
     */
    fun isFirstIn(): Boolean {
      val sp: SharedPreferences = MyApp.instance.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
      val versionCode = sp.getInt(SP_KEY_VERSION_CODE, 1)
      val currentCode = MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName, 0).versionCode
      val editor = sp.edit()
      editor.putInt(SP_KEY_VERSION_CODE, currentCode)
      editor.apply()
      return currentCode > versionCode
    }

    /**
     * After clearing, isFirstIn compares against the default of 1 again.
     */
    fun clear(context: Context) {
      val pref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
      val e = pref.edit()
      e.clear()
      e.apply()
    }
  }
}
