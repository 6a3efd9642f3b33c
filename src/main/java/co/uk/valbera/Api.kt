/*
 * Builds the web API's request URLs: fixed endpoints as properties, and query-carrying ones
 * through Uri's builder, all under one base URL. Each property is a getter, so the system property
 * is read again on every call, and a value set after the class loads still takes effect.
 */
package co.uk.valbera

import android.net.Uri

/**
 * The app's web API. The base URL is the system property "valbera.api.url" when set, so a run can
 * point it at a server on this machine.
 */
object Api {
    private val BASE_URL get() = System.getProperty("valbera.api.url") ?: "https://www.app.example/api"

    val GET_CATEGORIES get() = "$BASE_URL/categories"

    val SIGN_UP get() = "$BASE_URL/newsletter"

    /**
     * Every parameter is always sent, and a null keyword becomes an empty search. Example: offset
     * 0, sort 1, category 5, no keyword and featured give
     * posts?offset=0&sort=1&category=5&search=&featured=1 under the base.
     */
    fun getPosts(offset: Int, sort: Int, categoryId: Int, keyword: String?, getFeatured: Boolean): String =
        Uri.parse("$BASE_URL/posts").buildUpon()
            .appendQueryParameter("offset", offset.toString())
            .appendQueryParameter("sort", sort.toString())
            .appendQueryParameter("category", categoryId.toString())
            .appendQueryParameter("search", keyword ?: "")
            .appendQueryParameter("featured", if (getFeatured) "1" else "0")
            .build().toString()

    fun getPost(id: String): String = Uri.parse("$BASE_URL/post").buildUpon()
        .appendQueryParameter("id", id).build().toString()

    fun vote(id: String, upvote: Boolean): String = Uri.parse("$BASE_URL/vote").buildUpon()
        .appendQueryParameter("id", id)
        .appendQueryParameter("up", if (upvote) "1" else "0")
        .build().toString()
}
