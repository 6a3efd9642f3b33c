/*
 * Builds the two comments-plugin URLs for a page: the comments view and the feedback count. Uri's
 * builder percent-encodes the page URL into the href parameter, and the base is read again on each
 * call.
 */
package co.uk.valbera

import android.net.Uri

/**
 * The comments plugin pages of a freebie's page. The base URL is the system property
 * "valbera.comments.url" when set, so a run can point it at a server on this machine.
 */
object Facebook {
    private val BASE_URL get() = System.getProperty("valbera.comments.url") ?: "https://www.facebook.com/plugins"

    fun getCommentsUrl(pageUrl: String): String = Uri.parse("$BASE_URL/comments.php").buildUpon()
        .appendQueryParameter("href", pageUrl).build().toString()

    fun getCommentsCountUrl(pageUrl: String): String = Uri.parse("$BASE_URL/feedback.php").buildUpon()
        .appendQueryParameter("href", pageUrl).build().toString()
}
