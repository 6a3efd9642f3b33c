/*
 * Checks the favourites screen and the handling of push messages. The first test votes on three
 * rows, opens favourites, re-sorts them and then takes votes back until the empty view shows. The
 * push tests call FcmService.onMessageReceived directly with hand-built RemoteMessage bundles and
 * read what the shadow NotificationManager holds. The last test starts the main screen with the
 * extras a notification tap carries.
 */
package co.uk.valbera

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import co.uk.valbera.fcm.FcmService
import co.uk.valbera.flow.freebie.FreebieActivity
import co.uk.valbera.flow.freebies.FreebieListFragment
import co.uk.valbera.flow.main.MainActivity
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FavouritesAndPushTest : AppTest() {

    @Test
    fun favouritesAreListedSortedAndDropUnfavouritedRows() {
        val main = startMain().get()
        (0..2).forEach { shownRow(main, it).findViewById<View>(R.id.rating).performClick() }
        // The wait ends once the server's ratings for those rows' posts read 1, 11 and 8.
        waitFor("the votes") { listOf(130, 123, 116).map { id -> server.posts.first { it.id == id }.rating } == listOf(1, 11, 8) }
        main.findViewById<View>(R.id.favorites).performClick()
        // Before a sort is picked, the favourites appear in title order.
        waitFor("the favourites") { titles(main) == listOf("Free Baby food sample", "Free Coffee sample", "Free Face cream sample") }
        assertEquals("Favourite freebies", text(main, R.id.appBarTitle))

        main.findViewById<View>(R.id.appBarAction).performClick()
        latestDialog()!!.findViewById<View>(R.id.popular).performClick()
        waitFor("the popular order") { titles(main) == listOf("Free Face cream sample", "Free Baby food sample", "Free Coffee sample") }
        // The sort dialog stays open until the new order has shown.
        latestDialog()!!.dismiss()

        // Lets the list finish its layout after the dialog closes, so shownRow can find the
        // holders.
        settle()
        // Voting again takes the vote back and drops the row from favourites. Position 1 is Baby
        // food in the popular order.
        shownRow(main, 1).findViewById<View>(R.id.rating).performClick()
        waitFor("the row removed") { titles(main) == listOf("Free Face cream sample", "Free Coffee sample") }
        shownRow(main, 0).findViewById<View>(R.id.rating).performClick()
        waitFor("the row removed") { titles(main) == listOf("Free Coffee sample") }
        shownRow(main, 0).findViewById<View>(R.id.rating).performClick()
        waitFor("no favourites") { main.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals("No favourites yet", text(main, R.id.emptyView))
    }

    @Test
    fun pushMessagesPostTheFreebieAlertOrTheGeneralNotification() {
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A bundle with no fields posts nothing.
        service.onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(0, notifications.allNotifications.size)

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "New freebies are in")
        }))
        // Without a title, the general notification uses "Freebies" and shows the body as its
        // text.
        val general = notifications.getNotification(0)
        assertEquals("general", general.channelId)
        assertEquals("Freebies", shadowOf(general).contentTitle)
        assertEquals("New freebies are in", shadowOf(general).contentText)

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("freebie.id", "129")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Free shampoo")
        }))
        // Both notifications use id 0, so the freebie alert replaces the general one.
        val alert = notifications.getNotification(0)
        assertEquals("freebie_alerts", alert.channelId)
        assertEquals("Free shampoo", shadowOf(alert).contentTitle)
        val tap = shadowOf(alert.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // A tap opens the main screen with the freebie id and an empty today extra.
        assertEquals("129" to "", tap.getStringExtra("freebie.id") to tap.getStringExtra("freebies.today"))

        // Tapping it once the freebie is cached opens it.
        startMain()
        val opened = startMain(Intent(tap)).get()
        assertEquals("129", shadowOf(opened).nextStartedActivity.getStringExtra(FreebieActivity.EXTRA_ID))
    }

    @Test
    fun anAlertShownKeepsItsOwnFreebieWhenTheNextAlertFails() {
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // FCM delivers messages on a background thread, where the alert's image may be fetched.
        fun receive(vararg extras: Pair<String, String>) = thread {
            runCatching { service.onMessageReceived(RemoteMessage(Bundle().apply { extras.forEach { putString(it.first, it.second) } })) }
        }.join()
        receive("freebie.id" to "129", "gcm.n.e" to "1", "gcm.n.title" to "Free shampoo")
        val shown = notifications.getNotification(0)
        receive("freebie.id" to "101", "gcm.n.e" to "1", "gcm.n.image" to "${server.baseUrl}/missing.png")
        // The failing alert for 101 leaves the posted notification for 129, and its tap intent,
        // unchanged.
        assertEquals(shown, notifications.getNotification(0))
        assertEquals("129", shadowOf(shown.contentIntent).savedIntents.last().getStringExtra("freebie.id"))
    }

    @Test
    fun openingTheAppForAnUncachedFreebieDownloadsItFirstAndForTodayShowsTodaysList() {
        val intent = Intent(app, MainActivity::class.java).putExtra("freebie.id", "101")
        val main = startMain(intent).get()
        // The downloading message shows at once, before the freebie arrives.
        assertEquals(main.getString(R.string.downloading_freebie), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text)
        var started: Intent? = null
        // nextStartedActivity is consumed when read, so the first non-null one is kept in started.
        waitFor("the freebie") { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals("101", started!!.getStringExtra(FreebieActivity.EXTRA_ID))
        assertEquals("Free Sponge sample", started!!.getStringExtra(FreebieActivity.EXTRA_TITLE))
        assertTrue(latestDialog() == null)

        val today = startMain(Intent(app, MainActivity::class.java).putExtra("freebies.today", "true")).get()
        settle()
        // settle lets the fragment transaction run before the list fragment's mode is read.
        assertEquals(-2, (current(today) as FreebieListFragment).mode)
    }
}
