/*
 * Checks the notification settings list against two records: the notificationSubscribed flag on
 * main.categories, and the topic operations that firebase-messaging queues. The list's header row
 * selects or deselects all six categories, and each category row toggles one of them. Each step
 * waits for both the stored flag and the queued operation. The last step goes offline and shows
 * that a tap then only brings up the alert.
 */
package co.uk.valbera

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * firebase-messaging keeps its queue of topic operations in a store that lives as long as its JVM,
 * so these checks run in a test class of their own (each class gets its own JVM).
 */
class NotificationSettingsTest : AppTest() {

    /** The topic operations that firebase-messaging has queued to send: "S!topic," or "U!topic,". */
    private fun topics() = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        .getString("topic_operation_queue", "")!!

    @Test
    fun notificationSettingsSubscribeCategoryTopicsAndStoreTheFlag() {
        val main = startMain().get()
        // The app's own two topics are queued at start, before any category is touched.
        waitFor("the app's own topics") { topics().startsWith("S!android,S!ios-android,") }
        waitFor("the categories") { main.categories?.size == 6 }
        main.findViewById<View>(R.id.notifications).performClick()
        // The 7 rows are the header plus the six categories.
        waitFor("the settings") { list(main).adapter!!.itemCount == 7 }
        settle()
        assertEquals("Select all", rowText(main, 0, R.id.button))
        fun checked() = (1..6).map { row(main, it).findViewById<CheckBox>(R.id.categoryCb).isChecked }
        // The header on screen, whose label is bound with the action its tap takes.
        fun shownHeader() = list(main).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.button)?.text?.toString()

        // Shown row 1 is the first category, id 3, and subscribing it queues food-drink.
        // Afterwards only the first box is checked.
        shownRow(main, 1).findViewById<View>(R.id.categoryLayout).performClick()
        waitFor("the stored flag") { main.categories!!.first { it.id == 3 }.notificationSubscribed }
        assertEquals(listOf(true, false, false, false, false, false), checked())
        waitFor("the topic S!food-drink,") { topics().contains("S!food-drink,") }

        // The header's label tracks its next action: after selecting all it reads "Deselect all",
        // and after deselecting it reads "Select all" again.
        shownRow(main, 0).findViewById<View>(R.id.button).performClick()
        waitFor("all subscribed") { main.categories!!.all { it.notificationSubscribed } && shownHeader() == "Deselect all" }
        waitFor("the topic S!pets,") { topics().contains("S!pets,") }
        shownRow(main, 0).findViewById<View>(R.id.button).performClick()
        waitFor("none subscribed") { main.categories!!.none { it.notificationSubscribed } && shownHeader() == "Select all" }
        waitFor("the topic U!food-drink,") { topics().contains("U!food-drink,") }

        setOnline(false)
        // Offline, tapping shown row 2 (index 1 in checked) must raise the alert and leave every
        // box and flag unset.
        shownRow(main, 2).findViewById<View>(R.id.categoryLayout).performClick()
        settle()
        assertEquals(main.getString(R.string.no_internet), dialogMessage())
        assertFalse(checked()[1] || main.categories!!.any { it.notificationSubscribed })
    }
}
