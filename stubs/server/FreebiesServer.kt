/*
 * Stand-in for the app's servers, which can't be had here: the freebies web API, the comments
 * plugin pages and the newsletter sign-up, served on this machine's loopback. It holds a small
 * data set of its own and computes each answer from the request. Start it, then call useForApp()
 * so the app's Api and Facebook settings point at it.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class FreebiesServer(port: Int = 0) : Closeable {

    class Category(val id: Int, val name: String, val slug: String)

    class Post(
        val id: Int,
        val title: String,
        val content: String,
        val daysAgo: Int,
        val date: Date,
        @Volatile var rating: Int,
        val categories: List<Int>,
        val featuredCategories: List<Int>,
        val commentsCount: Int
    ) {
        val link get() = "https://www.app.example/freebie-$id/"
    }

    companion object {
        const val PAGE_SIZE = 10
        private val groups = listOf(
            Category(3, "Food & Drink", "food-drink") to listOf("Coffee", "Tea", "Chocolate", "Crisps", "Juice"),
            Category(5, "Beauty", "beauty") to listOf("Shampoo", "Face cream", "Perfume", "Lip balm", "Nail polish"),
            Category(7, "Baby", "baby") to listOf("Baby wipes", "Nappies", "Baby food", "Teething gel", "Bib"),
            Category(13, "Pets", "pets") to listOf("Dog treats", "Cat food", "Bird seed", "Fish flakes", "Chew toy"),
            Category(15, "Books", "books") to listOf("Novel", "Cookbook", "Magazine", "Audiobook", "Comic"),
            Category(9, "Home", "home") to listOf("Hand soap", "Candle", "Washing-up liquid", "Air freshener", "Sponge")
        )
        /** Category 1 is one the app keeps disabled. */
        val categories = groups.map { it.first } + Category(1, "Uncategorised", "uncategorised")
    }

    /** 30 posts, three a day over the last ten days, ids 130 down to 101, newest first. */
    val posts: List<Post> = (0 until 30).map { i ->
        val (category, items) = groups[i % groups.size]
        val date = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            add(Calendar.DAY_OF_YEAR, -(i / 3))
            add(Calendar.MINUTE, -(i % 3))
        }.time
        Post(
            id = 130 - i,
            title = "Free ${items[i / groups.size]} sample",
            content = "<p>Claim a free <b>${items[i / groups.size].lowercase()}</b> sample while stocks last.</p>" +
                "<p>UK only &amp; one per household.</p>",
            daysAgo = i / 3,
            date = date,
            rating = (i * 7) % 13,
            categories = listOf(category.id),
            featuredCategories = listOfNotNull(if (i % 7 == 0) -1 else null, if (i % 5 == 0) category.id else null),
            commentsCount = i % 5
        )
    }

    /** Newsletter members by e-mail address. */
    val members = ConcurrentHashMap<String, String>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool()
        route("/api/posts") { json(findPosts(it)) }
        route("/api/post") { q -> json(JSONArray(posts.filter { it.id.toString() == q["id"] }.map { toJson(it) })) }
        route("/api/vote") { q -> vote(q) }
        route("/api/categories") { json(JSONArray(categories.map { toJson(it) })) }
        route("/api/newsletter") { q -> signUp(q) }
        route("/plugins/feedback.php") { q -> html("<a href=\"#\">View ${post(q["href"])?.commentsCount ?: 0} comments</a>") }
        route("/plugins/comments.php") { q -> html("<h1>${post(q["href"])?.commentsCount ?: 0} comments on ${q["href"]}</h1>") }
        route("/image") { q -> Answer(200, "image/png", image(q["id"]?.toIntOrNull() ?: 0)) }
        http.start()
    }

    /** Points the app's API and comments settings at this server. */
    fun useForApp(): FreebiesServer = apply {
        System.setProperty("valbera.api.url", "$baseUrl/api")
        System.setProperty("valbera.comments.url", "$baseUrl/plugins")
    }

    override fun close() = http.stop(0)

    class Answer(val status: Int, val type: String, val body: ByteArray)

    private fun json(value: Any, status: Int = 200) = Answer(status, "application/json", value.toString().toByteArray())

    private fun html(body: String) = Answer(200, "text/html", "<html><body>$body</body></html>".toByteArray())

    private fun route(path: String, handler: (Map<String, String>) -> Answer) = http.createContext(path) { exchange ->
        val answer = try {
            handler(parameters(exchange))
        } catch (e: Exception) {
            json(JSONObject().put("error", e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        exchange.sendResponseHeaders(answer.status, answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    /** Query and form parameters together. */
    private fun parameters(exchange: HttpExchange): Map<String, String> {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return listOfNotNull(exchange.requestURI.rawQuery, form).flatMap { it.split("&") }
            .filter { it.contains("=") }
            .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
    }

    private fun post(pageUrl: String?) = posts.firstOrNull { it.link == pageUrl }

    /**
     * category -1 is all posts, -2 the last three days', -3 a search of titles and contents, any
     * other a category. featured=1 gives the posts featured in that category; otherwise the "all"
     * list in the default sort leaves its featured posts out, as they come first from their own
     * request. Sort 0 is newest id first, 1 newest date first, 2 highest rating first.
     */
    fun findPosts(q: Map<String, String>): JSONArray {
        val category = q["category"]?.toIntOrNull() ?: -1
        val sort = q["sort"]?.toIntOrNull() ?: 0
        val keyword = q["search"].orEmpty()
        val featured = q["featured"] == "1"
        val offset = q["offset"]?.toIntOrNull() ?: 0
        var found = posts.filter {
            when (category) {
                -1 -> true
                -2 -> it.daysAgo <= 2
                -3 -> keyword.isNotBlank() && (it.title.contains(keyword, true) || it.content.contains(keyword, true))
                else -> category in it.categories
            }
        }
        found = when {
            featured -> found.filter { category in it.featuredCategories }
            category == -1 && sort == 0 -> found.filter { -1 !in it.featuredCategories }
            else -> found
        }
        found = when (sort) {
            1 -> found.sortedByDescending { it.date }
            2 -> found.sortedByDescending { it.rating }
            else -> found.sortedByDescending { it.id }
        }
        if (!featured) found = found.drop(offset).take(PAGE_SIZE)
        return JSONArray(found.map { toJson(it) })
    }

    private fun vote(q: Map<String, String>): Answer {
        val post = posts.firstOrNull { it.id.toString() == q["id"] } ?: return json(JSONObject().put("error", "No such post"), 404)
        synchronized(post) {
            post.rating = if (q["up"] == "1") post.rating + 1 else maxOf(0, post.rating - 1)
        }
        return json(JSONObject().put("id", post.id).put("rating", post.rating))
    }

    /** A new address is added; a known one answers "Exists". */
    private fun signUp(q: Map<String, String>): Answer {
        val email = q["email"].orEmpty().trim().lowercase()
        if (email.isEmpty()) return json(JSONObject().put("error", "An e-mail address is required."), 400)
        if (members.putIfAbsent(email, q["name"].orEmpty()) != null) return json(JSONObject().put("error", "Exists"), 400)
        return json(JSONObject().put("email", email).put("status", "subscribed"))
    }

    private fun toJson(category: Category) = JSONObject()
        .put("id", category.id)
        .put("name", category.name)
        .put("slug", category.slug)
        .put("count", posts.count { category.id in it.categories })

    private fun toJson(post: Post) = JSONObject()
        .put("id", post.id)
        .put("title", post.title)
        .put("content", post.content)
        .put("date_gmt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(post.date))
        .put("rating", post.rating)
        .put("image_url", "$baseUrl/image?id=${post.id}")
        .put("link", post.link)
        .put("offer_url", "https://offers.app.example/${post.id}")
        .put("categories", JSONArray(post.categories))
        .put("featured_categories", JSONArray(post.featuredCategories))

    /** A plain image in a colour of the post's own. */
    private fun image(id: Int): ByteArray {
        val image = BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(id * 0.13f % 1f, 0.45f, 0.9f)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
