package stubs

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

/**
 * Stands in for the newspaper's web service (https://newspaper.example), which can't be had here:
 * an HTTP server on 127.0.0.1 that answers the repositories' GETs from the JSON files in
 * stubs/data and stubs/www, and keeps push-token registrations and subscriptions in memory.
 */
class NewspaperService(port: Int = 0, private val dir: File = File("stubs")) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val profiles = read("data/profiles.json").asJsonArray
    private val markers = read("data/markers.json").asJsonObject
    private val topics = read("data/topics.json").asJsonArray
    private val weather = read("data/weather.json").asJsonObject
    /** The topic ids of each registered push token. */
    private val subscriptions = HashMap<String, MutableSet<String>>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val (status, body) = answer(exchange.requestURI)
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** A queue built as the app builds it, whose HurlStack sends the web service's URLs here. */
    fun requestQueue(context: Context): RequestQueue = Volley.newRequestQueue(
        context, HurlStack { url -> url.replace("https://newspaper.example", "http://127.0.0.1:$port") }
    )

    fun stop() = server.stop(0)

    private fun read(name: String): JsonElement = JsonParser.parseString(File(dir, name).readText())

    private fun answer(uri: URI): Pair<Int, Any> {
        val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }
        return when (uri.path) {
            "$API/app/profile" -> profile(query["id"], query["version"]?.toIntOrNull())
            "$API/video/get_recent_markers" -> markers[query["authtoken"]]?.let { 200 to it }
                ?: (401 to error("unknown token"))
            "$API/app/notification" -> 200 to notification(query)
            "$API/weather/forecast" -> forecast(query)
            else -> File(dir, "www" + uri.path).takeIf { it.isFile }?.let { 200 to it.readText() }
                ?: (404 to error("no such file"))
        }
    }

    private fun profile(id: String?, version: Int?): Pair<Int, Any> {
        val versions = profiles.map { it.asJsonObject }.filter { it["id"].asString == id }
        val profile = if (version == null) versions.maxByOrNull { it["version"].asInt }
        else versions.find { it["version"].asInt == version }
        return profile?.let { 200 to it } ?: (404 to error("no such profile"))
    }

    private fun notification(query: Map<String, String>): JsonElement {
        val token = query["token"].orEmpty()
        val topic = query["topic"].orEmpty()
        val success = when (query["action"]) {
            "topics" -> return JsonArray().apply {
                topics.filter { id(it) in subscriptions[token].orEmpty() }.forEach(::add)
            }
            "register" -> token.isNotEmpty() && subscriptions.getOrPut(token) { mutableSetOf() }.let { true }
            "token_refresh" -> subscriptions.remove(query["old_token"])
                ?.also { subscriptions[query["new_token"].orEmpty()] = it } != null
            // true when the token is registered and the topic exists, whether or not it was listed
            "subscribe" -> subscriptions[token]?.takeIf { topics.any { id(it) == topic } }?.add(topic) != null
            "unsubscribe" -> subscriptions[token]?.remove(topic) == true
            else -> false
        }
        return JsonObject().apply { addProperty("success", success) }
    }

    private fun id(topic: JsonElement) = topic.asJsonObject["id"].asString

    private fun forecast(query: Map<String, String>): Pair<Int, Any> {
        val entries = weather[query["zipcode"]]?.asJsonObject?.get(query["type"])?.asJsonArray
            ?: return 404 to error("no forecast")
        val period = query["period"]?.toIntOrNull() ?: entries.size()
        return 200 to JsonArray().apply { entries.take(period).forEach(::add) }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private companion object {
        const val API = "/tncms/webservice/v1"
    }
}
