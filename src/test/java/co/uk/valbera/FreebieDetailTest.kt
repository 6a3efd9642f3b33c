/*
 * Checks the freebie detail screen: what a row opens, voting from the list and the detail, the
 * offer and comments links, and the custom-tabs fallback. Each test opens the detail from the main
 * list through openDetail. Links are checked by the URL that the newest WebViewFragment's WebView
 * loaded.
 */
package co.uk.valbera

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.uk.valbera.extension.CustomTabsManager
import co.uk.valbera.flow.freebie.FreebieActivity
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.view.FontCheckBox
import org.chromium.customtabsclient.shared.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FreebieDetailTest : AppTest() {

    /** Taps the list row at the position and opens the detail it starts. */
    private fun openDetail(main: MainActivity, position: Int): FreebieActivity {
        // shownRow needs a holder on screen, so the list scrolls there and settles first.
        list(main).scrollToPosition(position)
        settle()
        shownRow(main, position).findViewById<View>(R.id.card).performClick()
        // Under Robolectric the tap only records the intent, and open then builds the detail
        // activity from it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FreebieActivity::class.java.name, intent.component!!.className)
        return open(FreebieActivity::class.java, intent)
    }

    private fun shownUrl(activity: AppCompatActivity): String? {
        // The cast throws unless the newest fragment is the web view fragment.
        val fragment = activity.supportFragmentManager.fragments.last() as WebViewFragment
        return shadowOf(fragment.view as WebView).lastLoadedUrl
    }

    @Test
    fun aRowOpensTheFreebieWithItsDetailsAndCommentCount() {
        val main = startMain().get()
        val detail = openDetail(main, 5)
        assertEquals("Free Shampoo sample", text(detail, R.id.appBarTitle))
        // The comment count and the category labels come from separate requests, so each is waited
        // for.
        waitFor("the comment count") { text(detail, R.id.comments) == "1" }
        waitFor("the category labels") { detail.findViewById<LinearLayout>(R.id.categoryLayout).childCount == 1 }
        assertEquals("Beauty", (detail.findViewById<LinearLayout>(R.id.categoryLayout).getChildAt(0) as TextView).text.toString())
        assertEquals("Today", text(detail, R.id.date))
        val content = text(detail, R.id.content)
        assertTrue(content, content.startsWith("Claim a free shampoo sample while stocks last.") && content.endsWith("UK only & one per household."))
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.featured).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.newBadge).visibility)
        val like = detail.findViewById<FontCheckBox>(R.id.like)
        // The like box shows the rating as its text and this user's vote as its check.
        assertEquals("7" to false, like.text.toString() to like.isChecked)

        // A device has the system's chooser.
        registerActivity("chooser", IntentFilter(Intent.ACTION_CHOOSER))
        detail.findViewById<View>(R.id.appBarAction).performClick()
        val share = shadowOf(detail).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://www.app.example/freebie-129/", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun votingTogglesTheFavouriteAndRatingAndSendsTheVote() {
        val main = startMain().get()
        val coffee = server.posts.first { it.id == 130 }
        shownRow(main, 0).findViewById<View>(R.id.rating).performClick()
        waitFor("the list's new rating") { rowText(main, 0, R.id.rating) == "1" }
        // The list's number and the server's vote arrive separately, so each has its own wait.
        waitFor("the vote") { coffee.rating == 1 }

        val detail = openDetail(main, 0)
        val like = detail.findViewById<FontCheckBox>(R.id.like)
        waitFor("the detail") { like.isChecked && like.text == "1" }
        like.performClick()
        // A second vote, from the detail, takes the vote back both on screen and on the server.
        waitFor("the vote taken back") { !like.isChecked && like.text == "0" && coffee.rating == 0 }
        assertEquals("0", rowText(main, 0, R.id.rating))

        // Offline, the like click is undone and the no-connection dialog shows, while the row's
        // rating does nothing. No vote reaches the server.
        setOnline(false)
        like.performClick()
        assertFalse(like.isChecked)
        assertEquals(detail.getString(R.string.no_internet), dialogMessage())
        shownRow(main, 0).findViewById<View>(R.id.rating).performClick()
        settle()
        assertEquals("0" to "0", like.text.toString() to rowText(main, 0, R.id.rating))
        assertEquals(0, coffee.rating)
    }

    @Test
    fun getFreebieCountsTheClickAndOpensTheOfferInTheWebView() {
        val detail = openDetail(startMain().get(), 0)
        waitFor("the detail") { text(detail, R.id.date).isNotEmpty() }
        detail.findViewById<View>(R.id.get).performClick()
        // The press is counted in preferences before the offer link loads in the web view.
        waitFor("the click count") { app.sp.getLong("Constants.Prefs.GET_FREEBIE_CLICK_COUNT", 0) == 1L }
        settle()
        assertEquals("https://offers.app.example/130", shownUrl(detail))
    }

    @Test
    fun theCommentCountOpensTheCommentsInTheWebView() {
        val detail = openDetail(startMain().get(), 5)
        waitFor("the comment count") { text(detail, R.id.comments) == "1" }
        detail.findViewById<View>(R.id.comments).performClick()
        settle()
        // The comments URL is built from the freebie's page URL, and the container then shows the
        // web view fragment.
        assertEquals(Facebook.getCommentsUrl("https://www.app.example/freebie-129/"), shownUrl(detail))
        assertTrue(current(detail) is WebViewFragment)
    }

    @Test
    fun customTabsManagerOpensAUrlInTheWebViewWithoutACustomTabsBrowser() {
        val main = startMain().get()
        // With no custom-tabs browser present, the manager loads the URL in a web view inside the
        // same activity.
        CustomTabsManager(main).startCustomTab("https://www.app.example/")
        settle()
        assertEquals("https://www.app.example/", shownUrl(main))
    }
}
