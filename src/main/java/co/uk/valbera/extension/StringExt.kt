/*
 * String helpers: random UUID ids, HTML tag stripping and simple e-mail and password checks.
 */
package co.uk.valbera.extension

import android.text.Html

import java.util.UUID

fun generateId() = UUID.randomUUID().toString()

fun String.removeTags(): String {
    var str = this
    // Opening p tags become newlines first, so paragraph breaks survive the tag removal.
    str = str.replace("<p[^>]*>".toRegex(), "\n")

    var start = 0
    var end = 0

    while (start != -1) {
        // Each pass cuts the first <...> pair, so "a<b>c" becomes "ac"; a < with no later > ends
        // the loop.
        start = str.indexOf("<")
        end = str.indexOf(">", start)
        if (start != -1 && end != -1) {
            val firstHalf = str.substring(0, start)
            val secondHalf = str.substring(end + 1, str.length)
            str = firstHalf + secondHalf
        } else {
            break
        }
    }

    return Html.fromHtml(str.trim().replace("[link]", "").replace("\n", "<p>")).toString().trim()
}

val String.isEmailValid get() = android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()

val String.isPasswordValid get() = length >= 6
