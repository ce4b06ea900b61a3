package com.zalrito.joujou

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.page.GuideAct
import com.zalrito.joujou.stubserver.ShopServer
import com.zalrito.joujou.stubserver.Store
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.net.URL
import java.time.Duration

/**
 * Runs the app under Robolectric against the shop server replacement, which is started once on the
 * port that the build gives in joujou.server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: ShopServer by lazy { ShopServer.start(URL(Constant.SERVER).port) }
    }

    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp
    val store: Store get() = server.store()

    @Before
    fun serve() {
        server
    }

    /**
     * Screens of a finished test are never destroyed, and its looper is cleared with events still
     * queued: each test gets a fresh EventBus.
     */
    @After
    fun freshEventBus() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the main looper, its clock and the app's background tasks run until [done] holds. */
    fun until(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Lets the app run for [millis] of its clock. */
    fun run(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The intent of the activity the app starts next. */
    fun started(): Intent {
        var intent: Intent? = null
        until { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Starts the activity the app starts next, as Android would, and checks its class. */
    inline fun <reified T : Activity> next(): T {
        val intent = started()
        check(intent.component!!.className == T::class.java.name) { "started ${intent.component}" }
        return open(intent)
    }

    inline fun <reified T : Activity> open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
            Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Signs a user in through the app's own API, as LoginAct does, with the code the server "sent". */
    fun login(mobile: String = "13800000001") {
        GuideAct.isFirstIn()
        AccountApi.instance.sendVerifyCode(mobile)
        AccountApi.instance.doLogin(mobile, store.smsCodes[mobile]!!)
    }

    /** MainActivity as the app itself reopens it, without the splash. */
    fun main() = mainController().setup().get()

    fun mainController() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("systemIn", false))

    /** Sets [c]'s screen up while the server holds its answers, as on a slow network. */
    fun <T : Activity> slow(c: ActivityController<T>): ActivityController<T> = synchronized(store) { c.setup() }

    /** Every fragment under [fm]. */
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * Runs the app one message at a time until [ready] holds, then leaves the screen: the answers
     * still to come reach its fragments, alive but without views.
     */
    fun <T : FragmentActivity> leave(c: ActivityController<T>, ready: (T) -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10000
        val looper = shadowOf(Looper.getMainLooper())
        while (!ready(c.get())) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(1)) else looper.runOneTask()
        }
        val fragments = all(c.get().supportFragmentManager)
        c.pause().stop().destroy()
        run(1000)
        check(fragments.all { it.view == null })
    }

    /** [view] and every view under it. */
    fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The first view under [view] whose text is [text]. */
    fun find(view: View, text: String): View? = all(view).firstOrNull { it is TextView && it.text.toString() == text }

    /** The rows shown by the screen's recycler_view. */
    fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_view).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    /** Every visible text under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
