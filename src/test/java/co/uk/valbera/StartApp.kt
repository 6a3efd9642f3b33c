/*
 * Launches the app as the launcher would: it resolves the activity class from the package's launch
 * intent. It then builds, in turn, each activity that the main activity starts, shows it, and
 * closes it with back. For each screen it prints the visible texts and saves a PNG, numbered by
 * shots so the files sort in the order they were taken.
 */
package co.uk.valbera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host (see README.md). With the server stand-in running, it launches
 * the manifest's launcher activity as a new user would, then each activity the app opens (leaving
 * it with back), and prints what each screen shows, with screenshots under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val main = Robolectric.buildActivity(launcher, launch).setup().get()
        repeat(3) { settle() }
        // Only activities started from the main activity are followed, and each is backed out of
        // before the next intent is read.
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

    private var shots = 0

    private fun show(activity: Activity, title: String) {
        val root = activity.window.decorView
        println("=== $title ===")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawn twice: the first draw starts the images' cross-fade.
        root.draw(Canvas(bitmap))
        settle()
        root.draw(Canvas(bitmap))
        // Spaces in the title become dashes. For example, the third shot titled "MainActivity with
        // the side bar" is saved as 3-MainActivity-with-the-side-bar.png.
        val file = File("target/screens/${++shots}-${title.replace(' ', '-')}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: ${file.path})")
    }

    private fun printTexts(view: View) {
        // A view that is not shown is skipped along with all its children, so only visible text is
        // printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
