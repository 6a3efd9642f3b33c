/*
 * Base fragment that drives the shared chrome of a hosting MainActivity: title, side bar
 * selection, app bar colour, scroll behaviour, action button and search mode. Every helper first
 * casts the host to MainActivity and silently does nothing when the host is another activity or
 * the fragment is detached. onDestroyView puts all of that chrome back to its defaults, so each
 * fragment only has to set what it changes. A lazily opened Realm is held for the fragment's
 * lifetime and closed in onDestroy. onFreebieClick either toggles a freebie's favourite state
 * locally and in the background, or opens the freebie screen.
 */
package co.uk.valbera.base

import android.os.AsyncTask
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import co.uk.valbera.R
import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.clearFocusAndHideKeyboard
import co.uk.valbera.extension.isOnline
import co.uk.valbera.extension.requestFocusAndShowKeyboard
import co.uk.valbera.extension.setScrollingViewBehaviorEnabled
import co.uk.valbera.flow.freebie.VoteAsyncTask
import co.uk.valbera.flow.main.MainActivity
import co.uk.valbera.model.Freebie
import co.uk.valbera.view.FontEditText
import co.uk.valbera.view.SearchLayout
import io.realm.Realm

open class BaseFragment : Fragment() {
    // Lazily (re)opens the default Realm when none is held or the held one was closed
    var realm: Realm? = null
        get() {
            // Because a closed instance is replaced, each read after a close yields a fresh
            // default Realm.
            if (field == null || field!!.isClosed) {
                field = Realm.getDefaultInstance()
            }
            return field
        }

    fun setSelectedItem(position: Int = -1) {
        (activity as? MainActivity)?.sideBarLayout?.setSelectedItem(position)
    }

    fun setSelectedCategory(categoryId: Int = -1) {
        (activity as? MainActivity)?.sideBarLayout?.setSelectedCategory(categoryId)
    }

    /**
     * With no arguments, as onDestroyView calls it on the app bar directly, the title is reset.
     */
    fun setTitle(titleId: Int? = null, title: String? = null) {
        (activity as? MainActivity)?.appBarView?.setTitle(titleId, title)
    }

    fun setScrollingViewBehaviorEnabled(enabled: Boolean) {
        (activity as? MainActivity)?.setScrollingViewBehaviorEnabled(enabled)
    }

    /**
     * Search mode swaps the navigation button for the back button and the search field; the drawer
     * and search field lookups are not null-checked, so the host layout must contain both views.
     */
    fun showSearchLayout(show: Boolean, onSearchClickListener: ((String) -> Unit)? = null) {
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.findViewById<AppCompatImageButton>(R.id.appBarNavigation)
                ?.visibility = if (show) View.GONE else View.VISIBLE
        mainActivity.findViewById<AppCompatImageButton>(R.id.appBarBack)
                ?.visibility = if (show) View.VISIBLE else View.GONE
        mainActivity.findViewById<SearchLayout>(R.id.appBarSearch)
                ?.visibility = if (show) View.VISIBLE else View.GONE
        // The listener is replaced on every call, so hiding with the default null clears the
        // previous callback.
        mainActivity.findViewById<SearchLayout>(R.id.appBarSearch)
                ?.onSearchClickListener = onSearchClickListener
        if (show) {
            // While searching, the drawer is locked closed and the search field takes focus with
            // the keyboard; hiding unlocks it and dismisses the keyboard.
            mainActivity.findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mainActivity.findViewById<FontEditText>(R.id.appBarSearchEt).requestFocusAndShowKeyboard()
        } else {
            mainActivity.findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
            mainActivity.findViewById<FontEditText>(R.id.appBarSearchEt).clearFocusAndHideKeyboard()
        }
    }

    fun setTransparentAppBar(transparent: Boolean) {
        (activity as? MainActivity)?.let {
            // One colour is applied to both the app bar layout and the app bar view, so they never
            // disagree, e.g. transparent on both.
            val color = ContextCompat.getColor(it, if (transparent) android.R.color.transparent else R.color.colorPrimary)
            it.appBarLayout?.setBackgroundColor(color)
            it.appBarView?.setBackgroundColor(color)
        }
    }

    fun setActionButton(iconId: Int? = null, action: (() -> Unit)? = null) {
        (activity as? MainActivity)?.appBarView?.setActionButton(iconId, action)
    }

    /**
     * Resets everything the helpers above can change: expanded app bar, no title or action,
     * scrolling on, opaque background, search hidden, no side bar selection.
     */
    open override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.let {
            it.appBarLayout?.setExpanded(true, true)
            it.appBarView?.setTitle()
            it.appBarView?.setActionButton(null, null)
            it.setScrollingViewBehaviorEnabled(true)
            setTransparentAppBar(false)
            showSearchLayout(false)
            it.sideBarLayout?.setSelectedItem()
            it.sideBarLayout?.setSelectedCategory()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check reads through the getter, so it opens a default instance if none is held
        // before closing it.
        if (realm != null && !realm!!.isClosed) realm?.close()
    }

    fun onFreebieClick(freebie: Freebie?, isVoting: Boolean, mode: Int = -1) {
        freebie ?: return
        if (isVoting) {
            // The vote happens only when the online check returns true; otherwise the click does
            // nothing.
            if (context?.isOnline(Mode.ALERT) == true) {
                // Example: a freebie with isFavorite false gets true, which is written through the
                // Realm first and then sent by VoteAsyncTask on the thread pool executor, so it
                // does not queue behind other AsyncTasks.
                val isFavorite = !freebie.isFavorite
                freebie.vote(isFavorite, realm)
                VoteAsyncTask(freebie.id, isFavorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            (activity as? BaseActivity)?.startFreebieActivity(freebie, mode)
        }
    }
}
