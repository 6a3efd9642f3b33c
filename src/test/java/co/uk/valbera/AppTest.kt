/*
 * Shared Robolectric base for the app's tests. Each test gets a new FreebiesServer before it runs.
 * Activities started through startMain or open are closed after the test, newest first, followed
 * by Firebase and the server. The helpers advance the main looper in virtual time and sleep
 * briefly in real time, so the app's background threads and the server can answer between steps.
 */
package co.uk.valbera

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.isOnline
import co.uk.valbera.flow.main.MainActivity
import com.google.firebase.FirebaseApp
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import server.FreebiesServer

/**
 * Runs each test against a fresh server stand-in on a free loopback port, with the app's API
 * settings pointing at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: FreebiesServer
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startServer() {
        server = FreebiesServer().useForApp()
    }

    private val controllers = ArrayList<ActivityController<*>>()

    /**
     * Ends the test's activities and the app's Firebase instance, which would otherwise outlive
     * its process here, and the server.
     */
    @After
    fun tearDown() {
        // Reversed so that later activities, which may sit on top of earlier ones, close first.
        controllers.reversed().forEach { it.close() }
        FirebaseApp.clearInstancesForTest()
        server.close()
    }

    /** Runs the main looper, with time passing, until the condition holds. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // The 15 s limit is wall-clock time. Each turn advances the looper by 50 ms and sleeps 5
        // ms, so 300 turns cover 15 s of looper time in about 1.5 s of sleep plus the checks.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Lets pending work finish: background tasks, their results and delayed posts. */
    fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    /** Starts the main screen as after the first launch and, online, waits for the all-freebies list. */
    fun startMain(intent: Intent? = null, firstLaunch: Boolean = false): ActivityController<MainActivity> {
        // Presetting the flag stops BaseActivity.startSignInActivity from opening the onboarding
        // screen.
        if (!firstLaunch) app.sp.edit().putBoolean("Constants.Prefs.SIGN_IN_SHOWN", true).apply()
        // setup() takes the activity through create, start, resume and visible, and the controller
        // is kept for tearDown.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers.add(it) }
        // A screen given an intent, or one that is offline, may never fill the list, so no wait is
        // made then.
        if (intent == null && app.isOnline(Mode.NONE)) waitFor("the list") { list(controller.get()).adapter!!.itemCount > 0 }
        return controller
    }

    /** The fragment the activity's container shows. */
    fun current(activity: AppCompatActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Installs an activity of another app that takes the intents the filter matches. */
    fun registerActivity(name: String, filter: IntentFilter) {
        val component = ComponentName("com.example.$name", name)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // Implicit starts resolve only to filters that carry CATEGORY_DEFAULT, so that category is
        // added to every filter.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    fun <T : AppCompatActivity> open(activityClass: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(activityClass, intent).setup().also { controllers.add(it) }.get()

    fun list(activity: AppCompatActivity): RecyclerView = activity.findViewById(R.id.recycler)

    /** The row at the position as the list shows it: a holder of its type, bound to it. */
    fun row(activity: AppCompatActivity, position: Int): View {
        val recycler = list(activity)
        val adapter = recycler.adapter!!
        // The holder is new and not attached to the list. That lets this read the adapter's
        // current data even for positions off screen, but taps on it never reach the list.
        val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    fun rowText(activity: AppCompatActivity, position: Int, id: Int = R.id.title) =
        row(activity, position).findViewById<TextView>(id)?.text?.toString()

    /**
     * Rows with no R.id.title view are dropped, so the result can be shorter than the item count.
     */
    fun titles(activity: AppCompatActivity) = (0 until list(activity).adapter!!.itemCount).mapNotNull { rowText(activity, it) }

    /** A row on screen, to tap. */
    fun shownRow(activity: AppCompatActivity, position: Int): View = list(activity).findViewHolderForAdapterPosition(position)!!.itemView

    fun text(activity: AppCompatActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun setOnline(online: Boolean) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // A null active network makes isOnline report offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(if (online) connected else null)
    }

    /** The message of the newest dialog built by the app's dialog helpers. */
    fun dialogMessage(): String? = latestDialog()?.findViewById<TextView>(R.id.message)?.text?.toString()

    /**
     * A dialog that has been dismissed counts as none.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Draws the screen a few times, as frames would, so animations such as the drawer's run. */
    fun frames(activity: AppCompatActivity) {
        val root = activity.window.decorView
        // Before layout the decor view can be 0 wide or tall, and createBitmap rejects a zero
        // size, so each side is at least 1.
        val canvas = Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        // 30 draws with 20 ms of looper time each cover 600 ms of animation.
        repeat(30) {
            root.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A finger moving from one height to another over the view. */
    fun drag(view: View, fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, fromY, 0))
        (1..5).forEach { step ->
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 10f, fromY + (toY - fromY) * step / 5, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 10f, toY, 0))
    }
}
