package co.uk.valbera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.FreebiesServer

/**
 * The app's start in its host: `mvn test -Dtest=StartApp`. It runs the server stand-in, launches
 * the manifest's launcher activity as a new user would, then each activity the app opens (leaving
 * it with back), and prints what each screen shows, with screenshots under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        FreebiesServer().useForApp().use {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val main = Robolectric.buildActivity(launcher, launch).setup().get()
            settle()
            while (true) {
                val next = shadowOf(main).nextStartedActivity ?: break
                @Suppress("UNCHECKED_CAST")
                val opened = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                settle()
                show(opened, opened.javaClass.simpleName)
                opened.onBackPressed()
                settle()
            }
            show(main, main.javaClass.simpleName)
            main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
            settle()
            show(main, "${main.javaClass.simpleName} with the side bar")
        }
    }

    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private var shots = 0

    private fun show(activity: Activity, title: String) {
        val root = activity.window.decorView
        println("=== $title ===")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${++shots}-${title.replace(' ', '-')}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: ${file.path})")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
