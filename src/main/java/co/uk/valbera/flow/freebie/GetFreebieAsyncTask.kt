/*
 * Downloads a single post by id on a background thread, parses the first element of the returned
 * JSON array into a Freebie and saves it to Realm. The save either updates the stored object with
 * that id or copies the new one in. The request and response are logged, and any exception is
 * logged and swallowed. The listener callbacks run on the main thread before and after the work,
 * and the Int result is 0 on every path.
 */
package co.uk.valbera.flow.freebie

import android.os.AsyncTask
import androidx.annotation.CallSuper
import co.uk.valbera.Api
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log
import co.uk.valbera.model.Freebie
import io.realm.Realm
import org.json.JSONArray

class GetFreebieAsyncTask constructor(
    private val id: String = "",
    private val onStateChangeListener: OnStateChangeListener? = null
) : AsyncTask<Void, Void, Int>() {

    override fun onPreExecute() {
        onStateChangeListener?.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Int {
        val realm = Realm.getDefaultInstance()
        try {
            val uri = Api.getPost(id)
            log("API", "Request. Url: ${uri}")
            val body = HttpRequest.get(uri).body().trim()
            log("API", "Response. Body: ${body}")
            val jsonArray = JSONArray(body)
            // An empty array writes nothing and leaves any stored Freebie as it was.
            if (jsonArray.length() > 0) {
                realm.beginTransaction()
                val jsonObject = jsonArray.getJSONObject(0)
                val freebie = Freebie(jsonObject)
                val instance = realm.where(Freebie::class.java).equalTo("id", freebie.id).findFirst()
                // The stored object is kept and updated in place when its update call returns
                // non-null; otherwise copyToRealmOrUpdate inserts the parsed Freebie or merges it
                // by id.
                if (instance != null && instance.update(freebie) != null) {
                    // update
                } else {
                    realm.copyToRealmOrUpdate(freebie)
                }
                realm.commitTransaction()
            }
        } catch (e: Exception) {
            // A failure inside the transaction rolls back what it wrote.
            if (realm.isInTransaction) realm.cancelTransaction()
            log(e)
        }
        // Reached after both success and a caught exception, so the instance is closed either way.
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
