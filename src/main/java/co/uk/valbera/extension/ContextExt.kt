/*
 * Context helpers for the connectivity check, dp and px conversion, screen and system-bar sizes,
 * and the soft keyboard. Sizes come from the context's display metrics, except the screen size,
 * which reads the system resources.
 */
package co.uk.valbera.extension

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import co.uk.valbera.R
import kotlin.math.roundToInt

/**
 * Offline, ALERT shows the no-connection dialog, TOAST a toast and NONE nothing. A null context
 * counts as offline.
 */
fun Context?.isOnline(mode: Mode): Boolean {
    // A null receiver returns before any dialog or toast, because there is no context to show them
    // in.
    this ?: return false
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val online = connectivityManager?.activeNetworkInfo?.isConnected == true
    if (!online) {
        when (mode) {
            Mode.ALERT -> dialogBuilder(this, R.string.error, R.string.no_internet)
                .setPositiveButton(R.string.ok, null).showDialog()
            Mode.TOAST -> Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            Mode.NONE -> Unit
        }
    }
    return online
}

/**
 * Rounds to the nearest pixel: 16 dp is 44 px at density 2.75 and 24 px at density 1.5.
 */
fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

/**
 * Both this function and the extension above would compile to a static dpToPx(Context, int), so
 * this JVM name keeps them apart.
 */
@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Int): Int = context.dpToPx(dp)

/**
 * Rounds the same way in reverse: 45 px at density 2.75 is 16.36, so it gives 16 dp.
 */
fun Context.pxToDp(px: Int): Int = (px / resources.displayMetrics.density).roundToInt()

fun Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

fun Context.isOrientationPortrait(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

/**
 * The getter's default JVM name, getScreenHeight, is already taken by the function above.
 */
val screenHeight @JvmName("screenHeightPx") get() = getScreenHeight()

val Context.statusBarHeight get() = systemDimension("status_bar_height")

val Context.navigationBarHeight get() = systemDimension("navigation_bar_height")

private fun Context.systemDimension(name: String): Int {
    val id = resources.getIdentifier(name, "dimen", "android")
    // An id of 0 means the system has no such dimension, so 0 px is returned.
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun Context.showKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}
