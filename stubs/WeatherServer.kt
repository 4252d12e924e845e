// Stand-in for the public forecast and geocoding services: an HTTP server on 127.0.0.1 answering
// GET /v1/search?name=… from the places in stubs/data/places.json (case-insensitive name prefix) and
// GET /v1/forecast?latitude=…&longitude=…&temperature_unit=…&timezone=…&forecast_days=…[&start_date=…]
// with current conditions and daily values computed from the coordinates and the date asked for
// (today in the requested zone unless start_date is given). Point the app at it with the system
// property firem3u.weather.url = baseUrl.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WeatherServer(placesFile: File = File("stubs/data/places.json")) : AutoCloseable {
    private val places = Json.parseToJsonElement(placesFile.readText()).jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/search") { answer(it, search(query(it))) }
        createContext("/v1/forecast") { answer(it, forecast(query(it))) }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun answer(exchange: HttpExchange, body: JsonObject?) {
        val bytes = (body ?: buildJsonObject { put("error", true); put("reason", "bad request") })
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun search(params: Map<String, String>): JsonObject {
        val name = params["name"].orEmpty().trim().lowercase()
        val count = params["count"]?.toIntOrNull() ?: 10
        val found = if (name.length < 2) emptyList() else
            places.filter { it["name"]!!.jsonPrimitive.content.lowercase().startsWith(name) }.take(count)
        // Like the real service, no match means no results key.
        return buildJsonObject { if (found.isNotEmpty()) put("results", JsonArray(found)) }
    }

    private fun forecast(params: Map<String, String>): JsonObject? {
        val lat = params["latitude"]?.toDoubleOrNull() ?: return null
        val lon = params["longitude"]?.toDoubleOrNull() ?: return null
        // A timezone of auto gives GMT in this stub, unlike the real forecast service, which
        // answers in the local zone of the coordinates asked for.
        val zoneName = params["timezone"]?.takeIf { it != "auto" } ?: "GMT"
        val zone = runCatching { ZoneId.of(zoneName) }.getOrDefault(ZoneOffset.UTC)
        val start = params["start_date"]?.let(LocalDate::parse) ?: LocalDate.now(zone)
        val fahrenheit = params["temperature_unit"] == "fahrenheit"
        val days = (0 until (params["forecast_days"]?.toIntOrNull() ?: 7)).map { start.plusDays(it.toLong()) }
        fun unit(celsius: Double) = ((if (fahrenheit) celsius * 9 / 5 + 32 else celsius) * 10).roundToInt() / 10.0
        // Mean temperature: colder away from the equator, seasonal swing by hemisphere and day of year.
        fun mean(date: LocalDate) = 31 - 0.35 * abs(lat) +
            12 * sin(2 * Math.PI * (date.dayOfYear - 110) / 365.0) * (if (lat < 0) -1 else 1) * abs(lat) / 60 +
            2 * sin(Math.toRadians(lon) + date.toEpochDay())
        fun code(date: LocalDate) = CODES[Math.floorMod((lat * 7 + lon * 3).toInt() + date.toEpochDay().toInt(), CODES.size)]
        val today = mean(start)
        // The answer holds no units objects, UTC offset or elevation, all of which the real
        // forecast service also returns.
        return buildJsonObject {
            put("latitude", lat)
            put("longitude", lon)
            put("timezone", zoneName)
            put("current", buildJsonObject {
                put("temperature_2m", unit(today))
                put("apparent_temperature", unit(today - 1.5))
                put("weather_code", code(start))
            })
            put("daily", buildJsonObject {
                put("time", JsonArray(days.map { JsonPrimitive(it.toString()) }))
                put("weather_code", JsonArray(days.map { JsonPrimitive(code(it)) }))
                put("temperature_2m_max", JsonArray(days.map { JsonPrimitive(unit(mean(it) + 4)) }))
                put("temperature_2m_min", JsonArray(days.map { JsonPrimitive(unit(mean(it) - 4)) }))
                put("precipitation_probability_max",
                    JsonArray(days.map { JsonPrimitive(if (code(it) >= 51) 80 else 10) }))
            })
        }
    }

    private companion object {
        val CODES = intArrayOf(0, 1, 2, 3, 45, 61, 71, 95)
    }
}
