/*
 * Stores an offer as a Realm object parsed from a JSON object, with absent keys left at empty,
 * zero or null defaults. Category and featured-category ids are kept as comma-joined strings and
 * parsed back into Int arrays for lookups and for the oneOf query. update refreshes the
 * server-side fields, leaving id, isFavorite and commentsCount as they are. getCategoryNames
 * resolves this offer's category ids to Category names asynchronously and passes them to a
 * callback. vote sets isFavorite and moves the rating up or down in an async transaction.
 */
package co.uk.valbera.model

import android.text.Html
import co.uk.valbera.Facebook
import co.uk.valbera.extension.toDate
import co.uk.valbera.extension.toJoda
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.oneOf
import io.realm.kotlin.where
import java.io.UnsupportedEncodingException
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Freebie() : RealmObject() {

    @PrimaryKey var id: String = ""
    var title: String = ""
    var content: String = ""
    var date: Date? = null
    var rating: Int = 0
    /**
     * Comma-separated Int ids such as "3,7", empty when there are none; featuredCategoryIdArray
     * parses it back.
     */
    var featuredCategoryIds: String = ""
    var imageUrl: String = ""
    var pageUrl: String = ""
    var offerUrl: String = ""
    var categoryIds: String = ""
    var isFavorite: Boolean = false
    var commentsCount: Int = 0
    var commentsUrl: String = ""

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    constructor(jo: JSONObject) :
            this() {
        this.id = if (jo.has("id")) jo["id"].toString() else ""
        this.title = if (jo.has("title")) Html.fromHtml(jo["title"].toString()).toString() else ""
        this.content = if (jo.has("content")) jo["content"].toString() else ""
        // If date_gmt is absent the date stays null, and isNew then treats the offer as dated now.
        this.date = if (jo.has("date_gmt")) jo["date_gmt"].toString().toDate() else null
        this.rating = if (jo.has("rating")) jo.getInt("rating") else 0
        this.imageUrl = if (jo.has("image_url")) jo["image_url"].toString() else ""
        this.pageUrl = if (jo.has("link")) jo["link"].toString() else ""
        this.offerUrl = if (jo.has("offer_url")) jo["offer_url"].toString() else ""
        // The Android-specific URL replaces offer_url only when it is a String, so a JSON null or
        // a number keeps the generic URL.
        if (jo.has("offer_url_android") && jo["offer_url_android"] is String) {
            this.offerUrl =
                    jo["offer_url_android"].toString()
        }

        // Derived from pageUrl, so it must run after "link" has been read.
        this.commentsUrl = Facebook.getCommentsUrl(pageUrl)

        if (jo.has("featured_categories") && jo["featured_categories"] is JSONArray) {
            val featuredCategories = jo.getJSONArray("featured_categories")
            val sb = StringBuilder()
            for (y in 0 until featuredCategories.length()) {
                // Entries that are not Int are skipped, so [4,"x",9] becomes "4,9"; a comma goes
                // in only before the second and later ids.
                if (featuredCategories[y] is Int) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(featuredCategories.getInt(y).toString())
                }
            }
            this.featuredCategoryIds = sb.toString()
        }

        if (jo.has("categories") && jo["categories"] is JSONArray) {
            val categories = jo.getJSONArray("categories")
            val sb = StringBuilder()
            for (y in 0 until categories.length()) {
                if (categories[y] is Int) {
                    if (sb.isNotEmpty()) sb.append(",")
                    sb.append(categories.getInt(y).toString())
                }
            }
            this.categoryIds = sb.toString()
        }
    }

    /**
     * Returns this so the caller can chain or store the refreshed object.
     */
    @Throws(UnsupportedEncodingException::class)
    fun update(freebie: Freebie): Freebie {
        this.title = freebie.title
        this.content = freebie.content
        this.date = freebie.date
        this.rating = freebie.rating
        this.featuredCategoryIds = freebie.featuredCategoryIds
        this.imageUrl = freebie.imageUrl
        this.pageUrl = freebie.pageUrl
        this.offerUrl = freebie.offerUrl
        this.categoryIds = freebie.categoryIds

        this.commentsUrl = Facebook.getCommentsUrl(pageUrl)

        return this
    }

    fun featuredInCategory(category: Int): Boolean {
        return featuredCategoryIdArray().contains(category)
    }

    private fun featuredCategoryIdArray(): Array<Int> {
        // Empty is handled separately because splitting "" yields one empty piece, and toInt on
        // that piece would throw.
        return if (featuredCategoryIds.isEmpty()) {
            arrayOf()
        } else {
            featuredCategoryIds.split(",").map {
                it.toInt()
            }.toTypedArray()
        }
    }

    fun categoryIdArray(): Array<Int> {
        return if (categoryIds.isEmpty()) {
            arrayOf()
        } else {
            categoryIds.split(",").map {
                it.toInt()
            }.toTypedArray()
        }
    }

    fun getCategoryNames(result: (List<String>) -> Unit) {
        val realm = Realm.getDefaultInstance()
        val results = realm.where<Category>()
                .oneOf("id", categoryIdArray())
                .findAllAsync()
        // The listener removes itself on its first delivery, so the callback runs once and the
        // Realm opened above is closed there.
        results.addChangeListener { categories ->
            results.removeAllChangeListeners()
            result(categories.map { category ->
                category.name
            })
            if (!realm.isClosed) realm.close()
        }
    }

    fun vote(upvote: Boolean, realm: Realm? = null) {
        val id = this.id
        // A Realm passed in is used and left open; one opened here is closed once the transaction
        // has been scheduled.
        val r = realm ?: Realm.getDefaultInstance()
        r.executeTransactionAsync({
            val f = it.where<Freebie>().equalTo("id", id).findFirst()
            if (f != null) {
                f.isFavorite = upvote
                if (upvote) {
                    f.rating = f.rating + 1
                } else {
                    f.rating = f.rating - 1
                }
                // Keeps the rating at zero or above: a rating of 0 with a downvote goes to -1,
                // then back to 0.
                if (f.rating < 0) f.rating = 0
            }
        })
        if (realm == null) r.close()
    }

    fun isNew(): Boolean {
        // True when the date falls within the last 24 hours, so a date 30 hours ago gives false; a
        // null date counts as now and gives true.
        return (date ?: Date()).toJoda() > Date().toJoda().minusDays(1)
    }
}
