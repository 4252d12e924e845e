/*
 * Fetches forecasts and place searches from the weather services and turns their JSON into weather
 * models. Each public call builds a query URL from its configured base, fetches it on the IO
 * dispatcher through one private helper, and decodes the text leniently. Forecast resolves an AUTO
 * unit from the default locale first, so the request and the snapshot carry the same concrete
 * unit. A non-success HTTP status, or a reply without current temperature and weather code,
 * surfaces as IOException.
 */
package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherDay
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherSnapshot

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One setting for both services: the JVM system property `firem3u.weather.url`, when set, is the
 * base URL that forecast and place-search requests go to instead of the public hosts.
 */
private fun weatherServiceUrl(publicBase: String, path: String): String =
    (System.getProperty("firem3u.weather.url") ?: publicBase).trimEnd('/') + path

/**
 * Sent as forecast_days, so it sets how many daily entries are requested.
 */
private const val FORECAST_DAYS = 5

/**
 * Forecast and place search over HTTP, in the forecast and geocoding JSON that the DTOs hold.
 */
class WeatherApi(
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val forecastUrl: String = weatherServiceUrl("https://api.open-meteo.com", "/v1/forecast"),
    private val searchUrl: String = weatherServiceUrl("https://geocoding-api.open-meteo.com", "/v1/search"),
) : WeatherClient {
    /**
     * Unknown keys are ignored so extra fields in the replies don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun forecast(
        location: WeatherLocation,
        unit: TemperatureUnit,
        fetchedAtMs: Long,
    ): WeatherSnapshot {
        // Resolved once so the query parameter and the returned snapshot agree: AUTO in a US
        // locale becomes FAHRENHEIT for both.
        val resolvedUnit = unit.resolved()
        // A location without a timezone sends the value auto instead.
        val url = forecastUrl.toHttpUrl().newBuilder()
            .addQueryParameter("latitude", location.latitude.toString())
            .addQueryParameter("longitude", location.longitude.toString())
            .addQueryParameter("current", "temperature_2m,apparent_temperature,weather_code")
            .addQueryParameter(
                "daily",
                "weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max",
            )
            .addQueryParameter("temperature_unit", resolvedUnit.apiValue)
            .addQueryParameter("timezone", location.timezone ?: "auto")
            .addQueryParameter("forecast_days", FORECAST_DAYS.toString())
            .build()
        val dto = json.decodeFromString<WeatherForecastDto>(get(url))
        val temperature = dto.current?.temperature
        val weatherCode = dto.current?.weatherCode
        // Both are needed non-null by the snapshot; apparent temperature may stay null.
        if (temperature == null || weatherCode == null) {
            throw IOException("The weather service sent no current conditions.")
        }
        // Days are paired by index, so if time has 5 entries and temperatureMin only 4, the fifth
        // day is dropped; no daily block gives an empty list.
        val daily = dto.daily
        // A day missing its code or either temperature is left out of the forecast.
        val days = daily?.time.orEmpty().mapIndexedNotNull { index, date ->
            WeatherDay(
                date = date,
                weatherCode = daily?.weatherCode?.getOrNull(index) ?: return@mapIndexedNotNull null,
                temperatureMax = daily.temperatureMax?.getOrNull(index) ?: return@mapIndexedNotNull null,
                temperatureMin = daily.temperatureMin?.getOrNull(index) ?: return@mapIndexedNotNull null,
                precipitationProbability = daily.precipitationProbability?.getOrNull(index),
            )
        }
        // dto.current is non-null here because the check above passed; the reply's timezone wins
        // over the stored one.
        return WeatherSnapshot(
            location = location,
            temperature = temperature,
            apparentTemperature = dto.current.apparentTemperature,
            weatherCode = weatherCode,
            days = days,
            unit = resolvedUnit,
            timezone = dto.timezone ?: location.timezone,
            fetchedAtMs = fetchedAtMs,
        )
    }

    override suspend fun searchLocations(query: String): List<WeatherLocationSearchResult> {
        // Asks for ten matches. The description drops a repeated value: admin1 Texas with country
        // United States gives "Texas, United States", and both null give an empty string.
        val url = searchUrl.toHttpUrl().newBuilder()
            .addQueryParameter("name", query)
            .addQueryParameter("count", "10")
            .addQueryParameter("format", "json")
            .build()
        // A search without matches has no results key.
        return json.decodeFromString<WeatherPlacesDto>(get(url)).results.orEmpty().map { place ->
            WeatherLocationSearchResult(
                location = WeatherLocation(
                    name = place.name,
                    latitude = place.latitude,
                    longitude = place.longitude,
                    timezone = place.timezone,
                    country = place.country,
                ),
                description = listOfNotNull(place.admin1, place.country).distinct().joinToString(", "),
            )
        }
    }

    /**
     * execute blocks, so it runs inside Dispatchers.IO; use closes the response on every path, the
     * throw included.
     */
    private suspend fun get(url: HttpUrl): String = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("The weather service answered HTTP ${response.code}.")
            }
            // A missing body becomes an empty string, which then fails JSON decoding in the
            // caller.
            response.body?.string().orEmpty()
        }
    }
}

@Serializable
private data class WeatherPlacesDto(val results: List<WeatherPlaceDto>? = null)

/**
 * Name and coordinates have no defaults, so a place missing one fails decoding of the whole reply.
 */
@Serializable
private data class WeatherPlaceDto(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String? = null,
    val country: String? = null,
    val admin1: String? = null,
)

/**
 * Only forecast calls this, with a resolved unit, so the AUTO branch is not reached from there.
 */
private val TemperatureUnit.apiValue: String
    get() {
        return when (this) {
            TemperatureUnit.FAHRENHEIT ->
                "fahrenheit"

            TemperatureUnit.CELSIUS ->
                "celsius"

            TemperatureUnit.AUTO ->
                "celsius"
        }
    }

/**
 * Turns AUTO into a concrete unit by the default locale's country; explicit units pass through
 * unchanged.
 */
internal fun TemperatureUnit.resolved(): TemperatureUnit {
    return when (this) {

        TemperatureUnit.CELSIUS ->
            TemperatureUnit.CELSIUS

        TemperatureUnit.FAHRENHEIT ->
            TemperatureUnit.FAHRENHEIT

        TemperatureUnit.AUTO -> {

            val fahrenheitCountries = setOf(

                "US", // United States

                "LR", // Liberia

                "MM"  // Myanmar

            )

            // Upper-cased with Locale.US so the default locale's case rules can't alter the code;
            // a locale without a country yields an empty code and so Celsius.
            val country =
                Locale.getDefault()
                    .country
                    .uppercase(Locale.US)

            if (
                fahrenheitCountries.contains(country)
            ) {

                TemperatureUnit.FAHRENHEIT

            } else {

                TemperatureUnit.CELSIUS

            }

        }

    }

}
