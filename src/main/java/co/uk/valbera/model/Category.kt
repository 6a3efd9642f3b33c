/*
 * Stores a category as a Realm object, built from a JSON object whose missing keys fall back to
 * zero or empty values. A fixed set of ids starts disabled. update refreshes the server-side
 * fields of an existing row. setSubscribed looks the row up by id in an async transaction on a new
 * default Realm and writes the subscription flag there.
 */
package co.uk.valbera.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.where
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

open class Category() : RealmObject() {

    @PrimaryKey var id: Int = 0

    var name: String = ""

    var count: Int = 0

    var notificationChannelId: String = ""

    var enabled: Boolean = false

    var notificationSubscribed: Boolean = false
        private set

    @Ignore var date: Date? = null

    companion object {
        // Categories that are disabled when created from JSON
        private val categoriesToExclude = arrayOf(11, 21, 1, 46, 74, 68)
    }

    fun setSubscribed(isSubscribed: Boolean) {
        // Copied into a local so the transaction block, which runs on another thread, captures a
        // plain Int rather than this Realm object.
        val id = this@Category.id
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync {
            val category = it.where<Category>().equalTo("id", id).findFirst()
            category?.notificationSubscribed = isSubscribed
        }
        realm.close()
    }

    @Throws(JSONException::class)
    constructor(jo: JSONObject) : this() {
        id = if (jo.has("id")) jo.getInt("id") else 0
        name = if (jo.has("name")) jo["name"].toString() else ""
        count = if (jo.has("count")) jo.getInt("count") else 0
        notificationChannelId = if (jo.has("slug")) jo["slug"].toString() else ""
        // For example, id 21 gives false and id 5 gives true; a JSON object without "id" gets id
        // 0, which is enabled.
        enabled = !categoriesToExclude.contains(id)
    }

    /**
     * Copies every field except id and notificationSubscribed, so a user's subscription survives a
     * refresh from the server.
     */
    fun update(category: Category) {
        name = category.name
        count = category.count
        notificationChannelId = category.notificationChannelId
        enabled = category.enabled
    }
}
