/*
 * Looks up the stored Freebie with the given id on a background thread, requests the URL that
 * Facebook.getCommentsCountUrl builds from its pageUrl, pulls a number out of the response text
 * and writes it into that Freebie's commentsCount in Realm. The listener only hears when the task
 * starts and ends, on the main thread, and gets no result.
 */
package co.uk.valbera.flow.freebie

import android.os.AsyncTask
import androidx.annotation.CallSuper
import co.uk.valbera.Facebook
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log
import co.uk.valbera.model.Freebie
import io.realm.Realm
import java.util.regex.Pattern

class GetCommentsCountAsyncTask constructor(
    private val id: String = "",
    private val onStateChangeListener: OnStateChangeListener? = null
) : AsyncTask<Void, Void, Int>() {

    override fun onPreExecute() {
        onStateChangeListener?.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        val realm = Realm.getDefaultInstance()
        try {
            // When no Freebie with this id is stored, no request is made at all.
            val freebie = realm.where(Freebie::class.java)
                .equalTo("id", id)
                .findFirst()
            if (freebie != null) {
                val url = Facebook.getCommentsCountUrl(freebie.pageUrl)
                log("API", "Request. Url: ${url}")
                val body = HttpRequest.get(url).body().trim()
                log("API", "Response. Body: ${body}")
                // Only the first match is used; for a body containing "View 12 comments" the group
                // is "12" and commentsCount becomes 12, while a body with no match leaves the
                // stored count unchanged.
                val matcher = Pattern.compile("View ([0-9]*) comment").matcher(body)
                if (matcher.find()) {
                    val n = matcher.group(1)
                    realm.beginTransaction()
                    freebie.commentsCount = n.toInt()
                    realm.commitTransaction()
                }
            }
        } catch (e: Exception) {
            log(e)
        }
        // Placed after the try so the Realm instance is closed on both the success path and the
        // logged-failure path.
        realm.close()
        return 0
    }

    override fun onPostExecute(result: Int) {
        onStateChangeListener?.onPostExecute()
    }

    abstract class OnStateChangeListener {
        @CallSuper
        open fun onPreExecute() {
        }

        @CallSuper
        open fun onPostExecute() {
        }
    }
}
