/*
 * Stand-in for an Xtream Codes provider: answers the player_api.php actions the app's XtreamApi
 * sends (account check, categories, live/VOD/series lists, series info, short EPG and the full EPG
 * table) from a JSON data file, and serves stream requests under /live/, /movie/ and /series/
 * with the bytes of a small stream file. Users and passwords are checked on every request.
 * Data file (stubs/data/xtream.json): "accounts" (username, password, status, optional
 * "ignores_category_filter" and "unfiltered_first_category_only" quirks), "categories" and the
 * stream lists per kind ("live", "vod", "series"), "series_info" by series id, "epg" by stream id
 * (programs with "start" in minutes from now and "minutes"; optional "date_format" and
 * "timestamps": false), "server" (timezone) and "stream_file" (relative to the data file).
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class XtreamPlayerApi(private val dataFile: File) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        try {
            val data = JsonParser.parseString(dataFile.readText()).asJsonObject
            val path = exchange.requestURI.path
            if (path.endsWith("/player_api.php")) {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val account = account(data, query["username"], query["password"])
                val body = if (account == null) obj("user_info" to obj("auth" to 0)) else api(data, account, query)
                send(exchange, 200, "application/json", body.toString().toByteArray())
            } else {
                serveStream(exchange, data, path.trim('/').split('/'))
            }
        } finally {
            exchange.close()
        }
    }

    private fun account(data: JsonObject, user: String?, password: String?): JsonObject? =
        data.getAsJsonArray("accounts").map { it.asJsonObject }
            .firstOrNull { it.str("username") == user && it.str("password") == password }

    private fun api(data: JsonObject, account: JsonObject, query: Map<String, String>): JsonElement {
        val kind = when (query["action"]) {
            "get_live_categories", "get_live_streams" -> "live"
            "get_vod_categories", "get_vod_streams" -> "vod"
            else -> "series"
        }
        return when (query["action"]) {
            // The account check answers with only these user_info and server_info fields, whereas
            // a real Xtream Codes panel also returns others, such as the server's url and port and
            // the account's connection limits.
            null -> obj(
                "user_info" to obj(
                    "username" to account.str("username"), "password" to account.str("password"), "auth" to 1,
                    "status" to account.str("status"), "exp_date" to account.str("exp_date"),
                ),
                "server_info" to obj("timezone" to timeZone(data).id, "timestamp_now" to System.currentTimeMillis() / 1000),
            )
            "get_live_categories", "get_vod_categories", "get_series_categories" -> data.getAsJsonObject("categories")[kind]
            "get_live_streams", "get_vod_streams", "get_series" -> streams(data, account, kind, query["category_id"])
            "get_series_info" -> data.getAsJsonObject("series_info")[query["series_id"]] ?: JsonArray()
            "get_short_epg" -> epg(data, query["stream_id"], table = false, limit = query["limit"]?.toIntOrNull() ?: 4)
            "get_simple_data_table" -> epg(data, query["stream_id"], table = true, limit = Int.MAX_VALUE)
            else -> JsonArray()
        }
    }

    private fun streams(data: JsonObject, account: JsonObject, kind: String, categoryId: String?): JsonArray {
        val all = data.getAsJsonArray(kind).map { it.asJsonObject }
        val filtered = when {
            categoryId != null && !account.flag("ignores_category_filter") -> all.filter { it.str("category_id") == categoryId }
            categoryId == null && account.flag("unfiltered_first_category_only") ->
                all.filter { it.str("category_id") == all.first().str("category_id") }
            else -> all
        }
        return JsonArray().apply { filtered.forEach(::add) }
    }

    /** EPG listings of a channel with Base64 title and description and times relative to now. */
    private fun epg(data: JsonObject, streamId: String?, table: Boolean, limit: Int): JsonObject {
        val channel = data.getAsJsonObject("epg")[streamId]?.asJsonObject
        val nowMs = System.currentTimeMillis()
        val baseMs = nowMs - nowMs % 60_000L
        val format = SimpleDateFormat(channel?.str("date_format") ?: "yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = timeZone(data)
        val withTimestamps = channel?.get("timestamps")?.asBoolean ?: true
        val listings = JsonArray()
        channel?.getAsJsonArray("programs")?.map { it.asJsonObject }
            ?.map { program ->
                val startMs = baseMs + program["start"].asLong * 60_000L
                Triple(program, startMs, startMs + program["minutes"].asLong * 60_000L)
            }
            ?.filter { (_, _, endMs) -> table || endMs > nowMs }
            ?.take(limit)
            ?.forEachIndexed { index, (program, startMs, endMs) ->
                val listing = obj(
                    "id" to "$streamId$index",
                    "title" to base64(program.str("title")),
                    "description" to base64(program.str("description")),
                    "start" to format.format(Date(startMs)),
                    "end" to format.format(Date(endMs)),
                )
                if (withTimestamps) {
                    listing.addProperty("start_timestamp", (startMs / 1000).toString())
                    listing.addProperty("stop_timestamp", (endMs / 1000).toString())
                }
                if (table) listing.addProperty("now_playing", if (nowMs in startMs until endMs) 1 else 0)
                listings.add(listing)
            }
        return obj("epg_listings" to listings)
    }

    /** /{live|movie|series}/{user}/{pass}/{id}.{ext}: the stream file for a known stream of that kind. */
    private fun serveStream(exchange: HttpExchange, data: JsonObject, segments: List<String>) {
        if (segments.size != 4 || account(data, segments[1], segments[2]) == null) {
            send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
            return
        }
        val id = segments[3].substringBeforeLast('.')
        val known = when (segments[0]) {
            "live" -> data.getAsJsonArray("live").any { it.asJsonObject.str("stream_id") == id }
            "movie" -> data.getAsJsonArray("vod").any { it.asJsonObject.str("stream_id") == id }
            "series" -> data.getAsJsonObject("series_info").entrySet().any { (_, info) ->
                info.asJsonObject.getAsJsonObject("episodes").entrySet()
                    .any { (_, episodes) -> episodes.asJsonArray.any { it.asJsonObject.str("id") == id } }
            }
            else -> false
        }
        if (!known) {
            send(exchange, 404, "text/plain", "Not found".toByteArray())
            return
        }
        send(exchange, 200, "video/mp2t", File(dataFile.parentFile, data.str("stream_file")!!).readBytes())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun timeZone(data: JsonObject): TimeZone =
        TimeZone.getTimeZone(data.getAsJsonObject("server")?.str("timezone") ?: "UTC")

    private fun base64(text: String?): String = Base64.getEncoder().encodeToString(text.orEmpty().toByteArray())

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.flag(key: String): Boolean = get(key)?.asBoolean ?: false

    private fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                is JsonElement -> add(key, value)
                is Number -> addProperty(key, value)
                is String -> addProperty(key, value)
            }
        }
    }
}
