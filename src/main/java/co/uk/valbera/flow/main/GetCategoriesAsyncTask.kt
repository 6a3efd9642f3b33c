/*
 * Downloads the category list on a background thread and syncs it into the default Realm, raising
 * categoryUpdateLiveData to true before the work and back to false after it. Every stored category
 * is first marked disabled inside one transaction. Each category in the JSON response then either
 * updates the stored one with the same id or is inserted. Any exception is logged, the Realm is
 * closed, and the task still reports 0.
 */
package co.uk.valbera.flow.main

import android.os.AsyncTask

import androidx.lifecycle.MutableLiveData

import co.uk.valbera.Api
import co.uk.valbera.extension.HttpRequest
import co.uk.valbera.extension.log
import co.uk.valbera.model.Category

import io.realm.Realm

import org.json.JSONArray
import org.json.JSONObject

class GetCategoriesAsyncTask(
        private val categoryUpdateLiveData: MutableLiveData<Boolean>
) : AsyncTask<Void, Void, Int>() {

    override fun onPreExecute() {
        // onPreExecute runs on the main thread, so setting the LiveData value directly is allowed
        // here.
        categoryUpdateLiveData.value = true
    }

    override fun doInBackground(vararg params: Void?): Int {
        val realm = Realm.getDefaultInstance()
        try {
            val url = Api.GET_CATEGORIES
            log("API", "Request. Url: $url")
            val body = HttpRequest.get(url).body().trim()
            log("API", "Response. Body: $body")

            realm.beginTransaction()

            val categories = realm.where(Category::class.java).findAll()
            // Disabling every stored row first means any category that is missing from this
            // response stays disabled.
            categories.forEach { it.enabled = false }

            val categoryArray = JSONArray(body)
            val count = categoryArray.length()
            for (i in 0 until count) {
                val jsonObject = categoryArray[i] as JSONObject
                val categoryToSave = Category(jsonObject)
                // Matching is by id: a known id updates the managed row in place, and an unknown
                // id is copied in as a new row.
                if (categories.any { it.id == categoryToSave.id }) {
                    val existingCategory = categories.firstOrNull { it.id == categoryToSave.id }
                    existingCategory?.update(categoryToSave)
                } else {
                    realm.copyToRealmOrUpdate(categoryToSave)
                }
            }

            realm.commitTransaction()
            realm.close()
        } catch (e: Exception) {
            log(e)
            realm.close()
        }
        return 0
    }

    override fun onPostExecute(result: Int?) {
        // This also runs after a caught failure, because doInBackground returns normally, so the
        // progress flag is always cleared.
        categoryUpdateLiveData.value = false
    }


}
