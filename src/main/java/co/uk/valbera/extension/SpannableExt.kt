/*
 * Turns a string resource into a SpannableString whose whole text is underlined, white and
 * clickable, and a tap on it runs the given listener.
 */
package co.uk.valbera.extension

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

fun getClickableSpannableString(
    context: Context,
    @StringRes string: Int,
    listener: () -> Unit
): SpannableString {
    return SpannableString(context.resources.getString(string)).apply {
        setSpan(
            object : ClickableSpan() {
                override fun onClick(textView: View) {
                    listener()
                }

                // Keeps the superclass's link styling, then forces the underline on.
                override fun updateDrawState(tp: TextPaint) {
                    super.updateDrawState(tp)
                    tp.isUnderlineText = true
                }
            },
            0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Colours the full range, from 0 to length, with the platform white colour regardless of
        // theme.
        setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white)),
            0, length, 0
        )
    }
}
