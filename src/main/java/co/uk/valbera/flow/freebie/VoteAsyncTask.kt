/*
 * Sends an up- or down-vote for a post id to the URL from Api.vote, on a background thread. The
 * response body is only logged; nothing is parsed or stored, and failures are logged and
 * swallowed. The listener is told when the request starts and ends.
 */
package co.uk.valbera.flow.freebie

import android.os.AsyncTask
import androidx.annotation.CallSuper
import co.uk.valbera.Api
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log

class VoteAsyncTask constructor(
    private val id: String = "",
    private val upvote: Boolean = true,
    private val onStateChangeListener: OnStateChangeListener? = null
) : AsyncTask<Void, Void, Int>() {

    override fun onPreExecute() {
        onStateChangeListener?.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        try {
            val uri = Api.vote(id, upvote)
            log("API", "Request. Url: ${uri}")
            val body = HttpRequest.get(uri).body().trim()
            log("API", "Response. Body: ${body}")
        } catch (e: Exception) {
            log(e)
        }
        // Returns 0 whether the request succeeded or failed, so the result carries no outcome.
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
