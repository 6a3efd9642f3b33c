/*
 * Drives a custom app bar inflated from layout. Once its children are inflated, it wires the
 * navigation and back buttons to whatever activity hosts the view. Screens then call setTitle to
 * switch between the logo and a text title, and setActionButton to show or hide one action icon.
 * Both click handlers find the activity by unwrapping the view's context, and they do nothing if
 * no activity is found.
 */
package co.uk.valbera.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.drawerlayout.widget.DrawerLayout
import co.uk.valbera.R
import co.uk.valbera.extension.toggle
import co.uk.valbera.flow.main.MainActivity

class AppBarView(context: Context,
                      attrs: AttributeSet) : FrameLayout(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()

        // On MainActivity this button opens or closes the drawer found in the window's decor view,
        // and on any other activity it acts as back. The safe call lets a layout leave this button
        // out.
        findViewById<AppCompatImageButton>(R.id.appBarNavigation)?.setOnClickListener {
            getActivity()?.run {
                if (this is MainActivity) {
                    window.decorView.findViewById<DrawerLayout>(R.id.drawer).toggle()
                } else {
                    onBackPressed()
                }
            }
        }

        // This lookup has no safe call, so any layout using this view must contain appBarBack.
        findViewById<AppCompatImageButton>(R.id.appBarBack).setOnClickListener {
            getActivity()?.onBackPressed()
        }
    }

    /**
     * A view's context may be a wrapper such as a themed context, so this walks the base contexts
     * until it reaches an Activity. It returns null if the chain ends first.
     */
    private fun getActivity(): AppCompatActivity? {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return ctx as AppCompatActivity
            ctx = ctx.baseContext
        }
        return null
    }

    /**
     * With neither argument, the logo shows and the title is hidden and cleared. Otherwise the
     * title shows, and when both are given the string resource wins over the plain text.
     */
    fun setTitle(@StringRes titleId: Int? = null, title: String? = null) {
        if (titleId == null && title == null) {
            findViewById<AppCompatImageView>(R.id.appBarLogo)?.visibility = VISIBLE
            findViewById<FontTextView>(R.id.appBarTitle).visibility = GONE
            findViewById<FontTextView>(R.id.appBarTitle).text = ""
        } else {
            findViewById<AppCompatImageView>(R.id.appBarLogo)?.visibility = GONE
            findViewById<FontTextView>(R.id.appBarTitle).visibility = VISIBLE
            titleId?.run {
                findViewById<FontTextView>(R.id.appBarTitle).setText(titleId)
            } ?: run {
                findViewById<FontTextView>(R.id.appBarTitle).text = title
            }
        }
    }

    fun setActionButton(@DrawableRes iconId: Int? = null, action: (() -> Unit)? = null) {
        // The button is shown only when both an icon and an action are given. Otherwise it is
        // hidden and its image and listener are cleared.
        if (iconId == null || action == null) {
            findViewById<AppCompatImageButton>(R.id.appBarAction).apply {
                visibility = GONE
                setImageDrawable(null)
                setOnClickListener(null)
            }
        } else {
            findViewById<AppCompatImageButton>(R.id.appBarAction).apply {
                visibility = VISIBLE
                setImageResource(iconId)
                setOnClickListener { action.invoke() }
            }
        }
    }

}
