/*
 * Fetches one page of freebie posts over HTTP on a background thread and stores it in Realm under
 * this task's category and sort. On the first page with default sort it also fetches featured
 * posts, and saves them ahead of the regular page in the same transaction. A first page also
 * deletes the existing wrappers for that category and sort, so the list is replaced rather than
 * appended to. The optional listener is called on the main thread before and after the work. The
 * Int result is always 0 and carries no status.
 */
package co.uk.valbera.flow.freebies

import android.os.AsyncTask

import co.uk.valbera.Api
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log
import co.uk.valbera.model.Freebie
import co.uk.valbera.model.FreebieWrapper

import io.realm.Realm

import org.json.JSONArray

class GetFreebiesAsyncTask(
        private val offset: Int = 0,
        private val categoryId: Int = -1,
        private val sort: Int = 0,
        private val keyword: String? = null,
        private val onStateChangeListener: OnStateChangeListener? = null
) : AsyncTask<Void, Void, Int>() {

    /**
     * Both callbacks do nothing by default, so a caller overrides only the ones it needs.
     */
    abstract class OnStateChangeListener {
        open fun onPreExecute() {}
        open fun onPostExecute() {}
    }

    override fun onPreExecute() {
        onStateChangeListener?.onPreExecute()
    }

    /**
     * The Realm instance is opened on the worker thread and closed in finally on every path. Any
     * network, JSON or Realm exception is logged and swallowed, and the transaction is not
     * committed.
     */
    override fun doInBackground(vararg params: Void): Int? {
        val realm = Realm.getDefaultInstance()

        try {
            var featuredResponseBody: String? = null
            // For a later page, such as offset 20, or for any other sort, featuredResponseBody
            // stays null and only the regular page is saved.
            if (offset == 0 && sort == FreebieWrapper.SORT_DEFAULT) {
                featuredResponseBody = getPosts(offset, sort, categoryId, keyword, true) ?: return 0
            }

            val responseBody = getPosts(offset, sort, categoryId, keyword) ?: return 0

            realm.executeTransaction {
                // Deleting inside the same transaction as the saves means the emptied list is
                // never committed on its own.
                if (offset == 0) {
                    clearRealm(it, sort, categoryId)
                }
                if (featuredResponseBody != null) {
                    saveFreebies(realm, featuredResponseBody)
                }
                saveFreebies(realm, responseBody)
            }
        } catch (e: Exception) {
            log(e)
        } finally {
            realm.close()
        }
        return 0
    }

    /**
     * An existing Freebie with the same id is updated in place; otherwise the parsed one is copied
     * in. A FreebieWrapper then links the stored object to this task's categoryId and sort. A body
     * that is not a JSON array throws, which aborts the whole transaction.
     */
    private fun saveFreebies(realm: Realm, responseBody: String) {
        val array = JSONArray(responseBody)
        for (i in 0 until array.length()) {
            val jsonObject = array.getJSONObject(i)
            val freebie = Freebie(jsonObject)
            val storedFreebie = realm.where(Freebie::class.java)
                    .equalTo("id", freebie.id)
                    .findFirst()?.update(freebie) ?: realm.copyToRealmOrUpdate(freebie)
            val freebieWrapper = FreebieWrapper(categoryId, sort, storedFreebie)
            realm.copyToRealmOrUpdate(freebieWrapper)
        }
    }

    /**
     * Only the wrappers are deleted; Freebie objects are kept.
     */
    private fun clearRealm(realm: Realm, sort: Int, categoryId: Int) {
        realm.where(FreebieWrapper::class.java)
                .equalTo(FreebieWrapper::sort.name, sort)
                .equalTo(FreebieWrapper::categoryId.name, categoryId)
                .findAll()
                ?.deleteAllFromRealm()
    }

    /**
     * Makes a blocking GET, so it must run off the main thread, as doInBackground does.
     */
    private fun getPosts(offset: Int, sort: Int, categoryId: Int, keyword: String?, getFeatured: Boolean = false): String? {
        val url = Api.getPosts(offset, sort, categoryId, keyword, getFeatured)
        log("API", "Request. Url: $url")
        val responseBody = HttpRequest.get(url).body().trim()
        log("API", "Response. Body: $responseBody")
        return responseBody
    }

    override fun onPostExecute(result: Int?) {
        onStateChangeListener?.onPostExecute()
    }
}
