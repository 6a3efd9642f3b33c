/*
 * Checks the app's start. The launcher intent resolves to the main screen. The first launch fills
 * the list and side bar, sends the user to sign-in and creates both notification channels. Back
 * closes the drawer before it finishes the activity.
 */
package co.uk.valbera

import android.app.NotificationManager
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.flow.onboarding.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {

    @Test
    fun launcherStartsTheMainScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // firstLaunch leaves the sign-in flag unset, so the first activity the main screen starts
        // is the sign-in screen.
        val main = startMain(launch, firstLaunch = true).get()
        waitFor("the list and the side bar") {
            list(main).adapter!!.itemCount == 15 && main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sideBarRecycler).adapter!!.itemCount == 6
        }
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("general"))
        assertNotNull(notifications.getNotificationChannel("freebie_alerts"))
        assertEquals("Free Coffee sample", text(main, R.id.title))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.appBarLogo).visibility)
    }

    @Test
    fun drawerButtonTogglesTheDrawerAndBackClosesItFirst() {
        val main = startMain().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        main.findViewById<View>(R.id.appBarNavigation).performClick()
        // The drawer opens by animation, and frames runs long enough for it to finish before its
        // state is read.
        frames(main)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onBackPressed()
        frames(main)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
        // With the drawer closed, the second back finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
