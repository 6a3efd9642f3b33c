/*
 * Drives the main screen's freebie lists under Robolectric against the server that AppTest runs.
 * Each test builds its own main activity, acts on views by id, then polls with waitFor until the
 * adapter or view state it expects appears, so every check waits on data that loads in the
 * background. The tests cover paging, a category picked from the side bar, today's list grouped by
 * day with its sticky header, search, and the filter sheet. They also cover pulls to refresh while
 * offline, with the server closed, and with a reply cut short. The expected titles and counts are
 * those of the data the server gives, with pages of 15, then 10, then 5 rows.
 */
package co.uk.valbera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import co.uk.valbera.flow.freebies.FreebieListFragment
import co.uk.valbera.flow.freebies.FreebieSearchFragment
import co.uk.valbera.flow.freebies.TodayFreebieListAdapter
import co.uk.valbera.model.Freebie
import co.uk.valbera.view.HeaderItemDecoration
import co.uk.valbera.view.LockedSwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class FreebieListsTest : AppTest() {

    @Test
    fun allFreebiesComeFeaturedFirstAndMoreLoadAtTheEnd() {
        val main = startMain().get()
        // The first page holds 15 rows; the later counts of 25 and 30 show that the next pages add
        // 10 and then 5.
        waitFor("the first page") { list(main).adapter!!.itemCount == 15 }
        val titles = titles(main)
        // The featured freebies lead the list. Row 4 still shows the featured badge and row 5 is
        // the first that does not, so the featured block is exactly the first five rows.
        assertEquals(listOf("Free Coffee sample", "Free Face cream sample", "Free Baby food sample", "Free Fish flakes sample", "Free Comic sample", "Free Shampoo sample"), titles.take(6))
        assertEquals(View.VISIBLE, row(main, 4).findViewById<View>(R.id.featured).visibility)
        assertEquals(View.GONE, row(main, 5).findViewById<View>(R.id.featured).visibility)

        // Reaching the last of the 15 rows is what asks for the next page, and waitFor holds until
        // the count grows by 10 to 25.
        list(main).scrollToPosition(14)
        waitFor("the second page, on scrolling to the end") { list(main).adapter!!.itemCount == 25 }
        list(main).scrollToPosition(24)
        // The settle lets the scroll to row 24 finish, so the list already reports that it cannot
        // scroll further when the pull is read.
        settle()
        // This drag runs from 300 to 50, the reverse of the 50 to 300 pulls below, so it is a pull
        // up at the end of the list. It loads the last 5 rows for 30 in all, and the spinner must
        // be off again afterwards.
        drag(main.findViewById(R.id.swipeRefreshLayout), 300f, 50f)
        waitFor("the last page, on a pull at the bottom") { list(main).adapter!!.itemCount == 30 }
        assertEquals("Free Sponge sample", titles(main).last())
        assertFalse(main.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun aCategoryFromTheSideBarIsListedUnderItsName() {
        val main = startMain().get()
        val sideBar = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sideBarRecycler)
        waitFor("the categories") { sideBar.adapter!!.itemCount == 6 }
        settle()
        // Side-bar position 0 is the category whose list then shows five rows under the name "Food
        // & Drink".
        sideBar.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The wait checks the fragment's mode as well as the count, so a five-row list that is not
        // the category's cannot end it early.
        waitFor("the category's list") { (current(main) as FreebieListFragment).mode == 3 && list(main).adapter!!.itemCount == 5 }
        assertEquals("Food & Drink", text(main, R.id.appBarTitle))
        assertEquals(listOf("Free Coffee sample", "Free Tea sample", "Free Chocolate sample", "Free Crisps sample", "Free Juice sample"), titles(main))
        assertEquals(View.VISIBLE, row(main, 0).findViewById<View>(R.id.featured).visibility)
        assertEquals(View.GONE, row(main, 1).findViewById<View>(R.id.featured).visibility)
        settle()
        // After the click, the side-bar row's background must be the selected drawable.
        // Robolectric's shadow records which resource id it was created from.
        val selected = shadowOf(sideBar.findViewHolderForAdapterPosition(0)!!.itemView.background).createdFromResId
        assertEquals(R.drawable.bck_item_dark_selected, selected)
    }

    @Test
    fun aFreebieKeepsItsIntegerCategoriesWhenAnEarlierEntryIsNot() {
        // The categories array mixes the string "3" with the ints 5 and 9, and the featured array
        // starts with null. Only the integers 5 and 9 come back, so the earlier odd entries do not
        // stop them from being read, and the null does not hide the featured 5.
        val freebie = Freebie(JSONObject("""{"id": 1, "categories": ["3", 5, 9], "featured_categories": [null, 5]}"""))
        assertEquals(listOf(5, 9), freebie.categoryIdArray().toList())
        assertTrue(freebie.featuredInCategory(5))
    }

    @Test
    fun theSideBarOffersARetryWhenItHasNoCategories() {
        // Starting offline leaves the side bar with no categories, so its empty layout shows. Once
        // the app is back online, the retry button must load the categories and hide that layout.
        setOnline(false)
        val main = startMain().get()
        settle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sideBarEmptyLayout).visibility)
        setOnline(true)
        main.findViewById<View>(R.id.sideBarEmptyRefresh).performClick()
        waitFor("the categories") { main.findViewById<View>(R.id.sideBarEmptyLayout).visibility == View.GONE }
    }

    @Test
    fun todaysFreebiesAreGroupedByDayUnderAStickyHeader() {
        val main = startMain().get()
        main.findViewById<View>(R.id.todaysFreebies).performClick()
        // The count of 13 includes the day header rows as well as the freebies.
        waitFor("today's list") { list(main).adapter is TodayFreebieListAdapter && list(main).adapter!!.itemCount == 13 }
        assertEquals("Today's freebies", text(main, R.id.appBarTitle))
        // Only header rows have a headerDateAdded text. Rows without one give null, which
        // mapNotNull drops, so the result is the day headers in list order.
        val headers = (0 until 13).mapNotNull { rowText(main, it, R.id.headerDateAdded) }
        assertEquals(listOf("Today", "Yesterday", "2 days ago"), headers)
        assertEquals("Free Coffee sample", rowText(main, 2))
        // While today's list is open, its side-bar entry is drawn with this colour as a
        // ColorDrawable background.
        assertEquals(0x33FFFFFF, (main.findViewById<View>(R.id.todaysFreebies).background as android.graphics.drawable.ColorDrawable).color)

        val adapter = list(main).adapter as TodayFreebieListAdapter
        assertTrue(list(main).getItemDecorationAt(0) is HeaderItemDecoration)
        // Item 7 belongs to the section whose header is at position 5, the "Yesterday" header in
        // the list.
        assertEquals(5, adapter.getHeaderPositionForItem(7))
        // The header layout for position 5 is inflated and bound directly, without the decoration,
        // and must read the same day as that header row.
        val header = View.inflate(main, adapter.getHeaderLayout(5), null)
        adapter.bindHeaderData(header, 5)
        assertEquals("Yesterday", header.findViewById<TextView>(R.id.headerTitle).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStuckDayHeaderCoversTheSameSpanAsTheRows() {
        val main = startMain().get()
        main.findViewById<View>(R.id.todaysFreebies).performClick()
        waitFor("today's list") { list(main).adapter is TodayFreebieListAdapter && list(main).adapter!!.itemCount == 13 }
        settle()
        val list = list(main)
        // Scrolling by a quarter of the height moves the first header off its place, so the
        // decoration draws it stuck at the top.
        list.scrollBy(0, list.height / 4)
        settle()
        val bitmap = Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)
        list.draw(Canvas(bitmap))
        val headerColour = main.getColor(R.color.background)
        // At y 1, the pixel just inside the right padding (width - paddingRight - 1) must be the
        // header colour, and the pixel just outside the left padding (paddingLeft - 1) must not
        // be. The stuck header therefore spans the padded width that the rows use, not the full
        // width of the list.
        assertEquals(headerColour, bitmap.getPixel(list.width - list.paddingRight - 1, 1))
        assertTrue(bitmap.getPixel(list.paddingLeft - 1, 1) != headerColour)
    }

    @Test
    fun searchListsMatchesAndShowsTheEmptyViewAndClears() {
        val main = startMain().get()
        // Opening search must switch to the search fragment, show the search bar, lock the drawer
        // closed and raise the soft keyboard.
        main.findViewById<View>(R.id.sideBarSearch).performClick()
        settle()
        assertTrue(current(main) is FreebieSearchFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.appBarSearch).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.findViewById<DrawerLayout>(R.id.drawer).getDrawerLockMode(GravityCompat.START))
        val imm = main.getSystemService(InputMethodManager::class.java)
        assertTrue(shadowOf(imm).isSoftInputVisible)

        val search = main.findViewById<TextView>(R.id.appBarSearchEt)
        search.text = "coffee"
        // Calling onEditorAction with IME_ACTION_SEARCH submits the query as the keyboard's search
        // key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the match") { titles(main) == listOf("Free Coffee sample") }
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyView).visibility)

        // A query with no match must show the empty view and leave the adapter with 0 items.
        search.text = "zebra"
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the empty view") { main.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(0, list(main).adapter!!.itemCount)

        search.text = "tea"
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("the match") { titles(main) == listOf("Free Tea sample") }
        // The clear button empties both the result list and the text field.
        main.findViewById<View>(R.id.appBarSearchClear).performClick()
        waitFor("the cleared list") { list(main).adapter!!.itemCount == 0 }
        assertEquals("", search.text.toString())

        // Back leaves the search fragment and hides the search bar again.
        main.findViewById<View>(R.id.appBarBack).performClick()
        settle()
        assertTrue(current(main) !is FreebieSearchFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.appBarSearch).visibility)
    }

    @Test
    fun theFilterSheetSwitchesTheLayoutAndTheSort() {
        val main = startMain().get()
        // The action button opens the filter sheet as a dialog, and the sheet stays open while
        // both of its options are tried.
        main.findViewById<View>(R.id.appBarAction).performClick()
        val sheet = latestDialog()!!
        // Choosing the list layout must set a single column, store 1 under the view-type
        // preference, and give rows a category view.
        sheet.findViewById<View>(R.id.list).performClick()
        assertEquals(1, (list(main).layoutManager as GridLayoutManager).spanCount)
        assertEquals(1, app.sp.getInt("Constants.Prefs.FREEBIE_LIST_VIEW_TYPE", 0))
        assertTrue(row(main, 0).findViewById<View>(R.id.category) != null)

        sheet.findViewById<View>(R.id.popular).performClick()
        // The popular sort starts with different titles than the default order, and its first load
        // holds 10 rows.
        waitFor("the popular order") { titles(main).take(2) == listOf("Free Candle sample", "Free Juice sample") }
        assertEquals(10, list(main).adapter!!.itemCount)
        sheet.dismiss()

        // The stored list layout carries over to today's list. Its sheet shows the list option
        // already checked, but hides the sort title and all three sort options.
        main.findViewById<View>(R.id.todaysFreebies).performClick()
        settle()
        assertEquals(1, (list(main).layoutManager as GridLayoutManager).spanCount)
        main.findViewById<View>(R.id.appBarAction).performClick()
        val todaySheet = latestDialog()!!
        assertTrue(todaySheet.findViewById<View>(R.id.list).let { it.visibility == View.VISIBLE && (it as android.widget.RadioButton).isChecked })
        listOf(R.id.sortTitle, R.id.def, R.id.recent, R.id.popular).forEach {
            assertEquals(View.GONE, todaySheet.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun offlineAPullShowsTheAlertAndStopsRefreshing() {
        val main = startMain().get()
        // The main screen is started online first, so the list has rows before the connection
        // drops.
        setOnline(false)
        list(main).scrollToPosition(0)
        settle()
        // This drag from 50 to 300 is a pull down at the top of the list. Offline, it must show
        // the no-internet alert and never leave the spinner running.
        drag(main.findViewById(R.id.swipeRefreshLayout), 50f, 300f)
        assertEquals(main.getString(R.string.no_internet), dialogMessage())
        assertFalse(main.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
    }

    @Test
    fun withTheServerUnreachableTheCacheStaysAndRefreshingStops() {
        val main = startMain().get()
        val before = titles(main)
        // With the server closed, the pull still starts a refresh, which the check right after it
        // sees. The refresh must stop on its own and leave the cached titles as they were.
        server.close()
        drag(main.findViewById(R.id.swipeRefreshLayout), 50f, 300f)
        assertTrue(main.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        waitFor("the refresh to stop") { !main.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertEquals(before, titles(main))
    }

    @Test
    fun aPageThatCannotBeReadLeavesTheCacheAsItWas() {
        val main = startMain().get()
        val before = titles(main)
        // Port 0 on the loopback address takes any free port. The handler sends status 200 with
        // length 0, which means a body of unknown length, then writes only the start of a JSON
        // array, so the page cannot be parsed.
        val cutShort = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        cutShort.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("[{\"id\": 1".toByteArray()) }
        }
        cutShort.start()
        // The API URL property is pointed at this server's port for the refresh that follows.
        System.setProperty("valbera.api.url", "http://127.0.0.1:${cutShort.address.port}")
        try {
            drag(main.findViewById(R.id.swipeRefreshLayout), 50f, 300f)
            waitFor("the refresh to stop") { !main.findViewById<LockedSwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
            assertEquals(before, titles(main))
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            cutShort.stop(0)
        }
    }
}
