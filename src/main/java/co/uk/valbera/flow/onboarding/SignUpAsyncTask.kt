/*
 * Sends the newsletter form off the main thread and hands the outcome to a callback on the main
 * thread. doInBackground posts email and name as form fields and parses the trimmed body as JSON.
 * onPostExecute only forwards the result.
 */
package co.uk.valbera.flow.onboarding

import android.os.AsyncTask
import co.uk.valbera.Api
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log
import org.json.JSONObject

/**
 * Posts the newsletter sign-up. The callback gets null when the address was added, the server's
 * error message ("Exists" for a known address) otherwise, and "" when no answer could be read.
 */
class SignUpAsyncTask(
    private val email: String,
    private val name: String,
    private val onResult: (errorMessage: String?) -> Unit
) : AsyncTask<Void, Void, String?>() {

    override fun doInBackground(vararg params: Void?): String? = try {
        val url = Api.SIGN_UP
        log("API", "Request. Url: $url")
        val body = HttpRequest.post(url).form(mapOf("email" to email, "name" to name)).body().trim()
        log("API", "Response. Body: $body")
        val json = JSONObject(body)
        if (json.has("error")) json.optString("error") else null
    } catch (e: Exception) {
        log(e)
        ""
    }

    override fun onPostExecute(result: String?) {
        onResult(result)
    }
}
