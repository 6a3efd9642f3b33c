/*
 * Kotlin extension properties and functions for Android views. TextView properties read the
 * current text, optionally trimmed, for emptiness, numeric and validity checks. EditText helpers
 * pair focus changes with cursor, text or keyboard changes, and View helpers change one padding
 * side while keeping the other three. Two layout hooks each run once, on the next layout pass: one
 * stores a screen measurement in shared preferences and the other logs the view's size.
 */
package co.uk.valbera.extension

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import co.uk.valbera.App

val TextView.isTrimTextEmpty get() = text.toString().trim().isEmpty()

/**
 * Throws NumberFormatException when the trimmed text is empty or not a whole number.
 */
val TextView.intValueOfText get() = trimString.toInt()

val TextView.isTextEmpty get() = text.toString().isEmpty()

val TextView.isEmailValid get() = text.toString().trim().isEmailValid
/**
 * Unlike the email check, the text is not trimmed here, so leading or trailing spaces are part of
 * what gets validated.
 */
val TextView.isPasswordValid get() = text.toString().isPasswordValid

val TextView.trimString get() = text.toString().trim()
val TextView.string get() = text.toString()

/**
 * This no-argument overload focuses the field, then places the cursor after the last character by
 * calling the platform setSelection(Int).
 */
fun EditText.setSelection() {
    requestFocus()
    setSelection(text.toString().length)
}
fun EditText.clearFocusAndText() {
    // Focus is cleared before the text is emptied.
    clearFocusIfHas()
    setText("")
}
fun EditText.clearFocusIfHas() {
    if (hasFocus()) clearFocus()
}
fun EditText.requestFocusAndShowKeyboard() {
    requestFocus()
    context.showKeyboard(this)
}

fun EditText.clearFocusAndHideKeyboard() {
    clearFocusIfHas()
    context.hideKeyboard(this)
}

fun DrawerLayout.toggle() {
    // Only the start-side drawer is checked, opened or closed; an end-side drawer is not affected.
    if (isDrawerOpen(GravityCompat.START)) closeDrawer(GravityCompat.START) else openDrawer(GravityCompat.START)
}

fun View.setPaddingBottom(padding: Int) = setPadding(paddingStart, paddingTop, paddingEnd, padding)
fun View.setPaddingTop(padding: Int) = setPadding(paddingStart, padding, paddingEnd, paddingBottom)

fun View.setPaddingStart(padding: Int) = setPaddingRelative(
    padding,
    paddingTop,
    paddingEnd,
    paddingBottom
)

fun View.setPaddingEnd(padding: Int) = setPaddingRelative(
    paddingStart,
    paddingTop,
    padding,
    paddingBottom
)

/**
 * Replaces any existing top and bottom padding with the system bar heights; the start and end
 * padding are kept.
 */
fun View.setSystemPadding() {
    setPaddingTop(context.statusBarHeight)
    setPaddingBottom(context.navigationBarHeight)
}


// Once laid out, stores the distance from the view's top to the bottom of the screen
fun View.saveViewTopToSp() {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The listener removes itself first, so the measurement is taken only on the first
            // layout pass after this call.
            this@saveViewTopToSp.removeOnLayoutChangeListener(this)
            val rect = Rect()
            this@saveViewTopToSp.getGlobalVisibleRect(rect)
            // The stored value is measured from the visible top edge, for example a screen height
            // of 1920 and a top of 1500 stores 420, under a fixed literal key.
            App.instance.sp.edit().putInt("Constants.Prefs.SIGN_UP_BUTTON_TOP", screenHeight - rect.top).apply()
        }
    })
}

fun View.showViewSizeInLogs() {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Runs once, for the next layout pass only; width and height come from the new bounds.
            this@showViewSizeInLogs.removeOnLayoutChangeListener(this)
            aaa("Width: ${context.pxToDp(right - left)}, Height: ${context.pxToDp(bottom - top)}")
        }
    })
}


fun TextView.setDrawableColor(@ColorRes color: Int) {
    // Any side without a drawable is null in compoundDrawables, so nulls are filtered out before
    // each drawable is tinted.
    compoundDrawables.filterNotNull().forEach { d ->
        d.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
    }
}
