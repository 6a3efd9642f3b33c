/*
 * A vertical side menu whose XML children are wired up in onFinishInflate, either to swap the host
 * activity's current fragment or to launch an outside action, after which the drawer with id
 * drawer is closed. Screen entries first ask getCurrentFragment what is showing and call a replace
 * extension only when the target type differs, or, for FreebieListFragment, when its mode differs.
 * Tapping the screen that is already open therefore just closes the drawer. Every handler depends
 * on getActivity to reach the host, and does nothing when it returns null. mSelectedPosition
 * remembers the one highlighted child between setSelectedItem calls, while category highlighting
 * is delegated to the SideBarAdapter.
 */
package co.uk.valbera.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import co.uk.valbera.R
import co.uk.valbera.extension.getCurrentFragment
import co.uk.valbera.extension.replaceFragment
import co.uk.valbera.extension.replaceFragmentWithoutAddingToStack
import co.uk.valbera.extension.openFacebook
import co.uk.valbera.extension.openInstagram
import co.uk.valbera.extension.openTwitter
import co.uk.valbera.extension.openAppOnGooglePlay
import co.uk.valbera.extension.shareText
import co.uk.valbera.extension.sendEmailViaGmail
import co.uk.valbera.flow.favorites.FavoritesFragment
import co.uk.valbera.flow.freebies.FreebieListFragment
import co.uk.valbera.flow.freebies.FreebieSearchFragment
import co.uk.valbera.flow.main.SideBarAdapter
import co.uk.valbera.flow.notifications.NotificationsFragment
import co.uk.valbera.flow.onboarding.GettingStartedFragment
import co.uk.valbera.flow.onboarding.SignUpFragment
import co.uk.valbera.model.Category

/**
 * Only the two-argument constructor exists, so this view is meant to be created by XML inflation.
 */
class SideBarLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Index into this layout's direct children, not the recycler's rows; -1 means nothing is
     * highlighted.
     */
    private var mSelectedPosition = -1

    init {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Runs after the XML children are attached, so the lookups below find them. Each result is
     * used without a null check, so a layout lacking any of these ids throws here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Search is the only screen entry that calls replaceFragment; the rest use
        // replaceFragmentWithoutAddingToStack.
        findViewById<FrameLayout>(R.id.sideBarSearch).setOnClickListener {
            val activity = getActivity()
            activity?.apply {
                if (getCurrentFragment() !is FreebieSearchFragment) {
                    replaceFragment(FreebieSearchFragment())
                }
                window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }

        findViewById<FontTextView>(R.id.gettingStarted).setOnClickListener {
            val activity = getActivity()
            activity?.apply {
                if (getCurrentFragment() !is GettingStartedFragment) {
                    replaceFragmentWithoutAddingToStack(GettingStartedFragment())
                }
                window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }

        findViewById<FontTextView>(R.id.todaysFreebies).setOnClickListener {
            openTodaysFreebies()
        }

        findViewById<FontTextView>(R.id.favorites).setOnClickListener {
            openFavorites()
        }

        findViewById<FontTextView>(R.id.allCategories).setOnClickListener {
            val activity = getActivity()
            activity?.apply {
                val fragment = getCurrentFragment()
                // One fragment class serves several modes, so the type check alone is not enough.
                // For example, if the MODE_TODAY list is showing, tapping this entry still
                // replaces it because the mode differs.
                if (fragment !is FreebieListFragment || fragment.mode != FreebieListFragment.MODE_ALL) {
                    replaceFragmentWithoutAddingToStack(FreebieListFragment.newInstance(FreebieListFragment.MODE_ALL))
                }
                window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }

        findViewById<FontTextView>(R.id.joinNewsletter).setOnClickListener {
            val activity = getActivity()
            activity?.apply {
                if (getCurrentFragment() !is SignUpFragment) {
                    replaceFragmentWithoutAddingToStack(SignUpFragment.newInstance(SignUpFragment.MODE_MENU))
                }
                window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }

        findViewById<FontTextView>(R.id.notifications).setOnClickListener {
            val activity = getActivity()
            activity?.apply {
                if (getCurrentFragment() !is NotificationsFragment) {
                    replaceFragmentWithoutAddingToStack(NotificationsFragment())
                }
                window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        }


        // Outside links are opened from the view's context whether or not an activity is found.
        // The drawer is then closed through safe calls, so a missing activity or drawer is
        // silently skipped.
        findViewById<FontTextView>(R.id.facebook).setOnClickListener {
            openFacebook(context, 0)
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FontTextView>(R.id.facebookGroup).setOnClickListener {
            openFacebook(context, 1)
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FontTextView>(R.id.instagram).setOnClickListener {
            openInstagram(context)
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FontTextView>(R.id.twitter).setOnClickListener {
            openTwitter(context)
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FrameLayout>(R.id.rateApp).setOnClickListener {
            openAppOnGooglePlay(context)
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FrameLayout>(R.id.share).setOnClickListener {
            // getActivity() may be null here and is passed through as is.
            shareText(getActivity(), "https://apps.apple.com/gb/app/example-app/id000000000\nhttps://play.google.com/store/apps/details?id=com.example.app")
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        findViewById<FrameLayout>(R.id.feedback).setOnClickListener {
            sendEmailViaGmail(getActivity(), "support@app.example", "", "")
            getActivity()?.window?.decorView?.findViewById<DrawerLayout>(R.id.drawer)?.closeDrawers()
        }

        // Fills the version label by formatting the string resource with a literal value.
        findViewById<FontTextView>(R.id.version).text = context.getString(R.string.version, "2.1.5")
    }

    /**
     * Public, unlike openFavorites, so it can be called from outside this view. It uses the same
     * guard as the other list entries.
     */
    fun openTodaysFreebies() {
        val activity = getActivity()
        activity?.apply {
            val fragment = getCurrentFragment()
            if (fragment !is FreebieListFragment || fragment.mode != FreebieListFragment.MODE_TODAY) {
                replaceFragmentWithoutAddingToStack(FreebieListFragment.newInstance(
                    FreebieListFragment.MODE_TODAY
                ))
            }
            window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }
    }

    private fun openFavorites() {
        val activity = getActivity()
        activity?.apply {
            if (getCurrentFragment() !is FavoritesFragment) {
                replaceFragmentWithoutAddingToStack(FavoritesFragment())
            }
            window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }
    }

    // Unwraps the context chain to find the hosting activity.
    private fun getActivity(): AppCompatActivity? {
        var context = context
        // Stops at the first context that is not a wrapper and returns null, for example for an
        // application context.
        while (context is ContextWrapper) {
            if (context is Activity) {
                // The cast requires the host to be an AppCompatActivity; any other Activity makes
                // it throw.
                return context as AppCompatActivity
            }
            context = context.baseContext
        }
        return null
    }

    fun onCategoryClick(category: Category) {
        val activity = getActivity()
        activity?.apply {
            val fragment = getCurrentFragment()
            // A category's id is compared against the same mode field that holds MODE_ALL and
            // MODE_TODAY, so reopening the shown category does not rebuild the fragment.
            if (fragment !is FreebieListFragment || fragment.mode != category.id) {
                replaceFragmentWithoutAddingToStack(FreebieListFragment.newInstance(category.id, category.name))
            }
            window.decorView.findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }
    }

    /**
     * For example, after calling it with 2 and then with 4, child 2 is reset, child 4 is tinted
     * and 4 is stored. The default of -1 clears the highlight. A position past the last child
     * throws, because getChildAt yields null.
     */
    fun setSelectedItem(position: Int = -1) {
        if (mSelectedPosition > -1) {
            // Alpha 0x00 makes the previous child's background fully transparent.
            getChildAt(mSelectedPosition).setBackgroundColor(0x00FFFFFF)
        }
        if (position > -1) {
            // A partially transparent white overlay marks the chosen child.
            getChildAt(position).setBackgroundColor(0x33FFFFFF)
        }
        mSelectedPosition = position
    }

    /**
     * The safe cast turns this into a no-op when the recycler has no adapter or has one of another
     * type.
     */
    fun setSelectedCategory(categoryId: Int = -1) {
        (findViewById<RecyclerView>(R.id.sideBarRecycler).adapter as? SideBarAdapter)?.selectCategory(categoryId)
    }
}
