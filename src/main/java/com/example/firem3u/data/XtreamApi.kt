/*
 * Talks to an Xtream Codes player_api.php server over OkHttp and turns its loosely shaped JSON
 * into the app's models: categories, live and movie PlaybackItems, SeriesItems with seasons and
 * episodes, and EPG now/next schedules. Whole responses (validation, categories, series info, EPG)
 * are parsed as kotlinx.serialization elements, while the large stream lists are read with Gson's
 * streaming JsonReader, each object cut down to STREAM_FIELD_KEYS before a mapper turns it into an
 * item. Both paths look values up through arrays of alternative key names, and the first key
 * present wins. Numbers, booleans, durations, dates and possibly Base64 text are parsed so that an
 * unreadable field becomes null instead of an error. Every network call goes through request,
 * which builds the authenticated URL and runs on Dispatchers.IO, and the region metadata rules
 * exist twice, once for each JSON library.
 */
package com.example.firem3u.data

import android.content.Context
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.SeriesSeason
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Reader
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sent as the "limit" parameter of get_short_epg in loadLiveSchedule.
 */
private const val SHORT_EPG_PROGRAM_LIMIT = 24
/**
 * When the short EPG returns fewer programs than this, loadLiveSchedule also asks for
 * get_simple_data_table.
 */
private const val MIN_LIVE_INSPECTOR_PROGRAMS = 4

/**
 * Where a stream comes from; regionMetadata takes the first key present in this order, so
 * "origin_region" wins over "country".
 */
private val ORIGIN_REGION_KEYS = arrayOf(
    "origin_region",
    "originRegion",
    "origin_country",
    "originCountry",
    "stream_country",
    "streamCountry",
    "tvg_country",
    "tvgCountry",
    "tvg-region",
    "country",
    "region",
)

/**
 * Fields whose value may be a boolean flag or a region text; regionMetadata reads every one that
 * is present, and only the first is considered as region text.
 */
private val RESTRICTION_FIELD_KEYS = arrayOf(
    "region_restricted",
    "regionRestricted",
    "geo_blocked",
    "geoBlocked",
    "geoblocked",
    "is_region_restricted",
    "isRegionRestricted",
    "is_geo_blocked",
    "",
)

/**
 * The same array object as RESTRICTION_FIELD_KEYS, read a second time for the flag test in
 * regionMetadata.
 */
private val RESTRICTION_FLAG_KEYS = RESTRICTION_FIELD_KEYS

/**
 * Keys naming a restricted region directly; a value here wins over a text restriction field and
 * over the blocked or allowed country lists.
 */
private val RESTRICTION_REGION_KEYS = arrayOf(
    "restriction_region",
    "restrictionRegion",
    "restricted_region",
    "restrictedRegion",
    "region_restriction",
    "regionRestriction",
    "geo_restriction",
    "geoRestriction",
    "restriction_country",
    "restrictionCountry",
    "restricted_country",
    "restrictedCountry",
)

/**
 * Blocked-country lists; a value such as "none" or "worldwide" is dropped by isNoRestrictionText
 * and then counts as no restriction.
 */
private val BLOCKED_COUNTRY_KEYS = arrayOf(
    "blocked_countries",
    "blockedCountries",
    "blocked_country",
    "blockedCountry",
    "geo_blocked_countries",
    "geoBlockedCountries",
)

/**
 * Allowed-country lists, used as the restriction text only when no restriction region and no
 * blocked list gave one.
 */
private val ALLOWED_COUNTRY_KEYS = arrayOf(
    "allowed_countries",
    "allowedCountries",
    "allowed_country",
    "allowedCountry",
    "whitelist_countries",
    "whitelistCountries",
)

/**
 * Read as a single free-text language, the first present key winning, for channels, movies and
 * series.
 */
internal val GENERIC_LANGUAGE_KEYS = arrayOf(
    "language",
    "lang",
)

/**
 * Audio track keys; a value may be a string split on LANGUAGE_VALUE_SEPARATOR, an array, or nested
 * objects read by trackLanguageValues, and every listed key contributes.
 */
internal val AUDIO_LANGUAGE_KEYS = arrayOf(
    "audio",
    "audio_language",
    "audio_languages",
    "audio_lang",
    "audio_tracks",
)

/**
 * Subtitle and caption keys, read the same way as AUDIO_LANGUAGE_KEYS.
 */
internal val SUBTITLE_LANGUAGE_KEYS = arrayOf(
    "subtitle",
    "subtitles",
    "subtitle_language",
    "subtitle_languages",
    "subtitle_lang",
    "subtitle_tracks",
    "sub_lang",
    "caption_language",
    "caption_languages",
)

/**
 * Keys searched inside a track object; every present one contributes, so
 * {"language":"en","label":"English"} yields both "en" and "English".
 */
private val NESTED_LANGUAGE_KEYS = arrayOf(
    "language",
    "languages",
    "lang",
    "locale",
    "iso_639_1",
    "iso639",
    "name",
    "label",
    "tags",
    "tracks",
    "audio",
    "subtitle",
    "subtitles",
)

/**
 * Separators between several languages in one string: "en, fr|de" gives "en", "fr", "de" after
 * trimming.
 */
private val LANGUAGE_VALUE_SEPARATOR = Regex("[,;|/]")

/**
 * Whitelist used by streams(): a field of a stream object whose key is not in this set is skipped
 * without being parsed, so toPlaybackItem and toSeriesItem only ever see these keys, and a key
 * added to a mapper must be added here too.
 */
internal val STREAM_FIELD_KEYS: Set<String> = buildSet {
    // Core stream, artwork, metadata and language keys; the region key arrays are merged in below.
    addAll(
        listOf(
            "stream_id",
            "series_id",
            "name",
            "stream_icon",
            "cover",
            "category_id",
            "container_extension",
            "backdrop_path",
            "backdrop",
            "movie_image",
            "genre",
            "genres",
            "year",
            "releaseDate",
            "release_date",
            "rating",
            "",
            "vote_average",
            "plot",
            "description",
            "overview",
            "duration",
            "duration_secs",
            "added",
            "added_at",
            "created_at",
            "last_modified",
            "language",
            "lang",
            "audio",
            "audio_language",
            "audio_languages",
            "audio_lang",
            "audio_tracks",
            "subtitle",
            "subtitles",
            "subtitle_language",
            "subtitle_languages",
            "subtitle_lang",
            "subtitle_tracks",
            "sub_lang",
            "caption_language",
            "caption_languages",
        ),
    )
    // Region and restriction keys join the set so that regionMetadata can see them on stream
    // objects.
    addAll(ORIGIN_REGION_KEYS)
    addAll(RESTRICTION_FIELD_KEYS)
    addAll(RESTRICTION_REGION_KEYS)
    addAll(BLOCKED_COUNTRY_KEYS)
    addAll(ALLOWED_COUNTRY_KEYS)
}

/**
 * Finds EPG program objects in the shapes providers return, recursively. A top-level array whose
 * objects have a title and a timing key is returned as is; otherwise an object's known list keys
 * are tried in order and the first non-empty result is used; otherwise every value of the object,
 * or every element of the array, is searched and the results are concatenated. For example
 * {"epg_listings":[{"title":"News","start":"..."}]} gives one DTO through the first list key, and
 * a primitive root gives an empty list.
 */
internal fun extractEpgProgramDtos(root: JsonElement): List<XtreamEpgProgramDto> {
    // Only object elements that toEpgProgramDto accepts count here; an array of nested arrays
    // gives nothing at this step and is handled by the flatMap at the end.
    val directItems = when (root) {
        is JsonArray -> root.mapNotNull { (it as? kotlinx.serialization.json.JsonObject)?.toEpgProgramDto() }
        else -> emptyList()
    }
    if (directItems.isNotEmpty()) return directItems

    if (root is kotlinx.serialization.json.JsonObject) {
        val listKeys = listOf(
            "epg_listings",
            "",
            "programs",
            "events",
            "data",
            "list",
            "results",
        )
        // The first key whose value yields at least one program wins; an empty listing under an
        // earlier key does not stop the search.
        listKeys.firstNotNullOfOrNull { key ->
            root[key]?.let(::extractEpgProgramDtos)?.takeIf { it.isNotEmpty() }
        }?.let { return it }

        // Fallback for unknown wrappers: descends into all values, so {"response":{"items":[...]}}
        // is still found through two levels.
        return root.values.flatMap(::extractEpgProgramDtos)
    }
    // Reached only when no element of the array was a program object, for example
    // [[{...}],[{...}]].
    if (root is JsonArray) {
        return root.flatMap(::extractEpgProgramDtos)
    }
    return emptyList()
}

/**
 * Turns one object into a program DTO, or null when it has neither a title key nor any start or
 * end key. Only presence is checked here: a blank or non-text title passes, becomes a null title
 * through asText, and is dropped later by toProgram. Each field takes the first key present, even
 * when that key's value is JSON null. Text times and numeric timestamps are kept apart so that
 * toProgram can prefer the timestamps, and nowPlaying keeps the raw element that toEpgNowNext
 * reads with asBoolean.
 */
private fun kotlinx.serialization.json.JsonObject.toEpgProgramDto(): XtreamEpgProgramDto? {
    val title = firstJsonValue(
        "title",
        "name",
        "program",
        "programme",
        "program_name",
        "programme_name",
        "program_title",
        "programme_title",
        "event_name",
        "event_title",
        "epg_title",
    ) ?: return null
    // The union of the text and numeric start and end keys used below; one present key of either
    // kind is enough.
    val hasTiming = firstJsonValue(
        "start",
        "start_time",
        "startTime",
        "start_at",
        "startAt",
        "start_date",
        "startDate",
        "begin",
        "begin_time",
        "time_start",
        "starts",
        "start_timestamp",
        "start_epoch",
        "start_unix",
        "start_ts",
        "start_time_unix",
        "start_timestamp_ms",
        "start_millis",
        "end",
        "stop",
        "stop_time",
        "end_time",
        "endTime",
        "stopTime",
        "end_at",
        "endAt",
        "end_date",
        "endDate",
        "finish",
        "finish_time",
        "time_end",
        "ends",
        "stop_timestamp",
        "end_timestamp",
        "stop_epoch",
        "end_epoch",
        "stop_unix",
        "end_unix",
        "stop_ts",
        "end_ts",
        "stop_time_unix",
        "end_time_unix",
        "end_timestamp_ms",
        "stop_millis",
        "end_millis",
    ) != null
    if (!hasTiming) return null
    return XtreamEpgProgramDto(
        title = title.asText(),
        description = firstJsonValue(
            "description",
            "description_base64",
            "desc",
            "plot",
            "subtitle",
            "short_description",
            "long_description",
        )?.asText(),
        start = firstJsonValue(
            "start",
            "start_time",
            "startTime",
            "start_at",
            "startAt",
            "start_date",
            "startDate",
            "begin",
            "begin_time",
            "time_start",
            "starts",
        )?.asText(),
        end = firstJsonValue(
            "end",
            "stop",
            "stop_time",
            "end_time",
            "endTime",
            "stopTime",
            "end_at",
            "endAt",
            "end_date",
            "endDate",
            "finish",
            "finish_time",
            "time_end",
            "ends",
        )?.asText(),
        startTimestamp = firstJsonValue(
            "start_timestamp",
            "start_epoch",
            "start_unix",
            "start_ts",
            "start_time_unix",
            "start_timestamp_ms",
            "start_millis",
        ),
        stopTimestamp = firstJsonValue(
            "stop_timestamp",
            "end_timestamp",
            "stop_epoch",
            "end_epoch",
            "stop_unix",
            "end_unix",
            "stop_ts",
            "end_ts",
            "stop_time_unix",
            "end_time_unix",
            "end_timestamp_ms",
            "stop_millis",
            "end_millis",
        ),
        nowPlaying = firstJsonValue(
            "now_playing",
            "now",
            "current",
            "is_current",
            "isNow",
            "is_live",
            "currently_playing",
            "active",
        ),
    )
}

/**
 * The first key present decides, even when its value is JSON null; later keys are then not
 * consulted.
 */
private fun kotlinx.serialization.json.JsonObject.firstJsonValue(vararg keys: String): JsonElement? =
    keys.firstNotNullOfOrNull { key -> this[key] }

/**
 * An object becomes a one-item list, an array keeps only its object elements, and anything else
 * gives an empty list.
 */
private fun JsonElement.asObjectList(): List<kotlinx.serialization.json.JsonObject> = when (this) {
    is JsonArray -> mapNotNull { it as? kotlinx.serialization.json.JsonObject }
    is kotlinx.serialization.json.JsonObject -> listOf(this)
    else -> emptyList()
}

/**
 * Region metadata of a kotlinx object, with the same rules as the Gson version below. The
 * restriction text comes from a dedicated region key, else from the first restriction field when
 * that is neither a boolean word nor a no-restriction word, else from "Blocked: X" or "Allowed:
 * X". For example {"allowed_countries":["US","CA"]} gives "Allowed: US, CA" and restricted true,
 * {"blocked_countries":"none"} gives no restriction, and {"geo_blocked":"1","country":"US"} gives
 * origin "US", no restriction text and restricted true.
 */
private fun kotlinx.serialization.json.JsonObject.regionMetadata(): RegionMetadata {
    val restrictionValues = jsonValues(*RESTRICTION_FIELD_KEYS)
    val restrictionValue = restrictionValues.firstOrNull()
    val blockedCountries = firstJsonValue(*BLOCKED_COUNTRY_KEYS)
        ?.asMetadataText()
        ?.takeUnless(::isNoRestrictionText)
    val allowedCountries = firstJsonValue(*ALLOWED_COUNTRY_KEYS)
        ?.asMetadataText()
        ?.takeUnless(::isNoRestrictionText)
    val restrictionRegion = firstJsonValue(*RESTRICTION_REGION_KEYS)
        ?.asMetadataText()
        ?: restrictionValue?.asMetadataText()?.takeIf {
            restrictionValue.asBoolean() == null && !isNoRestrictionText(it)
        }
    // True when any present restriction field reads as "1", "true" or "yes", even one that is not
    // the first.
    val hasRestrictionFlag =
        restrictionValues.any { it.asBoolean() == true } ||
            jsonValues(*RESTRICTION_FLAG_KEYS).any { it.asBoolean() == true }
    val derivedRestrictionRegion = restrictionRegion
        ?: blockedCountries?.let { "Blocked: $it" }
        ?: allowedCountries?.let { "Allowed: $it" }
    // Any surviving text also marks the item restricted, so an allowed-countries list alone sets
    // isRegionRestricted.
    val hasMetadata =
        hasRestrictionFlag ||
            derivedRestrictionRegion != null ||
            blockedCountries != null ||
            allowedCountries != null

    return RegionMetadata(
        originRegion = firstJsonValue(*ORIGIN_REGION_KEYS)?.asMetadataText(),
        restrictionRegion = derivedRestrictionRegion,
        isRegionRestricted = hasMetadata,
    )
}

/**
 * Gson counterpart used for stream objects by toPlaybackItem; keep both versions in step when the
 * rules change.
 */
private fun JsonObject.regionMetadata(): RegionMetadata {
    val restrictionValues = elements(*RESTRICTION_FIELD_KEYS)
    val restrictionValue = restrictionValues.firstOrNull()
    val blockedCountries = element(*BLOCKED_COUNTRY_KEYS)
        .metadataText()
        ?.takeUnless(::isNoRestrictionText)
    val allowedCountries = element(*ALLOWED_COUNTRY_KEYS)
        .metadataText()
        ?.takeUnless(::isNoRestrictionText)
    val restrictionRegion = element(*RESTRICTION_REGION_KEYS)
        .metadataText()
        ?: restrictionValue.metadataText()?.takeIf {
            restrictionValue.booleanValue() == null && !isNoRestrictionText(it)
        }
    val hasRestrictionFlag =
        restrictionValues.any { it.booleanValue() == true } ||
            elements(*RESTRICTION_FLAG_KEYS).any { it.booleanValue() == true }
    val derivedRestrictionRegion = restrictionRegion
        ?: blockedCountries?.let { "Blocked: $it" }
        ?: allowedCountries?.let { "Allowed: $it" }
    val hasMetadata =
        hasRestrictionFlag ||
            derivedRestrictionRegion != null ||
            blockedCountries != null ||
            allowedCountries != null

    return RegionMetadata(
        originRegion = element(*ORIGIN_REGION_KEYS).metadataText(),
        restrictionRegion = derivedRestrictionRegion,
        isRegionRestricted = hasMetadata,
    )
}

/**
 * Trimmed text of the first present key, with arrays of primitives joined by ", "; a first key
 * holding an object, a JSON null or a blank string gives null without trying later keys.
 */
internal fun JsonObject.text(vararg keys: String): String? {
    return element(*keys).metadataText()
}

/**
 * Accepts a decimal comma, so "7,5" gives 7.5; text that is not a number gives null.
 */
internal fun JsonObject.number(vararg keys: String): Double? =
    text(*keys)?.replace(',', '.')?.toDoubleOrNull()

/**
 * Splits on comma, slash or bar and drops case-insensitive repeats, keeping the first spelling:
 * "Drama, Action / drama" gives ["Drama", "Action"].
 */
internal fun JsonObject.genreValues(): List<String> =
    text("genre", "genres", "category")
        ?.split(Regex("[,/|]"))
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        ?.distinctBy { it.lowercase(Locale.US) }
        .orEmpty()

/**
 * Gathers values from every key, not just the first; repeats across keys are left for
 * distinctLanguageValues.
 */
internal fun JsonObject.languageValues(vararg keys: String): List<String> =
    keys.flatMap { key -> trackLanguageValues(get(key)) }

/**
 * Strings are split on LANGUAGE_VALUE_SEPARATOR, arrays are flattened, and objects are searched
 * under NESTED_LANGUAGE_KEYS, recursing until primitives are reached; for example ["en",
 * {"language":"fr"}] gives ["en", "fr"].
 */
private fun trackLanguageValues(element: com.google.gson.JsonElement?): List<String> =
    when {
        element == null || element.isJsonNull -> emptyList()
        element.isJsonPrimitive ->
            element.asJsonPrimitive.asString
                .split(LANGUAGE_VALUE_SEPARATOR)
                .map { it.trim() }
                .filter { it.isNotBlank() }
        element.isJsonArray ->
            element.asJsonArray.flatMap(::trackLanguageValues)
        element.isJsonObject ->
            NESTED_LANGUAGE_KEYS.flatMap { key -> trackLanguageValues(element.asJsonObject.get(key)) }
        else -> emptyList()
    }

/**
 * Trims, drops blanks and removes case-insensitive repeats, keeping the first spelling.
 */
internal fun List<String>.distinctLanguageValues(): List<String> =
    map { it.trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase(Locale.US) }

/**
 * Tries the first four-digit run of a year or date field, then a four-digit year in parentheses at
 * the end of the name. The first candidate that parses stops the search before the range check, so
 * a year field "0000" gives 0, fails the 1900..2100 check and returns null without looking at the
 * name; a name ending in a parenthesised year is only used when the year fields give nothing.
 */
internal fun JsonObject.releaseYear(): Int? =
    sequence {
        yield(text("year", "release_year", "releasedate", "releaseDate", "release_date")?.let { YEAR_PATTERN.find(it)?.value })
        yield(text("name", "title")?.let { YEAR_SUFFIX_PATTERN.find(it)?.groupValues?.getOrNull(1) })
    }
        .firstNotNullOfOrNull { it?.toIntOrNull() }
        ?.takeIf { it in 1900..2100 }

/**
 * Zero, negative and non-integer text such as "1.5" give null; "1700000000" becomes
 * 1,700,000,000,000 while a 13-digit value is kept as milliseconds.
 */
internal fun JsonObject.epochMillis(vararg keys: String): Long? {
    val raw = text(*keys)?.toLongOrNull()?.takeIf { it > 0L } ?: return null
    // Values below 10^10 are taken as seconds.
    return if (raw < 10_000_000_000L) raw * 1_000L else raw
}

/**
 * Tries explicit seconds first, then a plain integer duration read as minutes, then "H:MM:SS" or
 * "MM:SS". For example "95" gives 95 minutes (5,700,000 ms), "45:10" gives 2,710 s and "1:30:00"
 * gives 5,400 s; negative values are clamped to zero.
 */
internal fun JsonObject.durationMillis(): Long? {
    text("duration_secs", "duration_seconds")?.toLongOrNull()?.let { seconds ->
        return seconds.coerceAtLeast(0L) * 1_000L
    }

    val durationText = text("duration", "runtime") ?: return null
    durationText.toLongOrNull()?.let { minutes ->
        return minutes.coerceAtLeast(0L) * 60_000L
    }

    // Parts that are not integers are dropped before counting, so "1:xx:30" is read as two parts,
    // 1 minute 30 seconds.
    val parts = durationText.split(*charArrayOf(':')).mapNotNull(String::toLongOrNull)
    if (parts.size !in 2..3) return null
    val seconds = when (parts.size) {
        3 -> parts[0] * 3_600L + parts[1] * 60L + parts[2]
        else -> parts[0] * 60L + parts[1]
    }
    return seconds.coerceAtLeast(0L) * 1_000L
}

/**
 * First present key, Gson version of firstJsonValue.
 */
private fun JsonObject.element(vararg keys: String): com.google.gson.JsonElement? =
    keys.firstNotNullOfOrNull { key -> get(key) }

/**
 * All present keys in key order, used when every restriction field must be checked.
 */
private fun JsonObject.elements(vararg keys: String): List<com.google.gson.JsonElement> =
    keys.mapNotNull { key -> get(key) }

/**
 * Primitives are trimmed, arrays are joined with ", " after skipping members that give no text,
 * and objects give null.
 */
private fun com.google.gson.JsonElement?.metadataText(): String? {
    if (this == null || isJsonNull) return null
    when (this) {
        is com.google.gson.JsonPrimitive ->
            return asString?.trim()?.takeIf { it.isNotBlank() }
        is com.google.gson.JsonArray ->
            return mapNotNull { it.metadataText() }
                .joinToString(", ")
                .takeIf { it.isNotBlank() }
        else -> return null
    }
}

/**
 * Goes through metadataText, so a one-item array such as ["1"] also reads as true; any other word
 * gives null.
 */
private fun com.google.gson.JsonElement?.booleanValue(): Boolean? {
    val value = metadataText()?.lowercase(Locale.US) ?: return null
    return when (value) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
}

/**
 * kotlinx counterpart of elements: every present key in key order.
 */
private fun kotlinx.serialization.json.JsonObject.jsonValues(vararg keys: String): List<JsonElement> =
    keys.mapNotNull { key -> this[key] }

/**
 * Words meaning no restriction, compared after trimming and lowercasing, so " Worldwide " and a
 * blank value both match.
 */
private fun isNoRestrictionText(value: String): Boolean =
    value.trim()
        .lowercase(Locale.US) in setOf("", "0", "false", "none", "all", "*", "worldwide", "global")

/**
 * Picks now and next from entries already sorted by toEpgEntries. Priority: a program flagged as
 * now playing, then one whose start ≤ now < end, then the first that ends after now or starts at
 * or after now. If every program has ended, the index points past the list so now and next are
 * both null. For example, with 10:00–11:00 and 11:00–12:00 and now at 11:30, the second program is
 * now and next is null.
 */
internal fun List<Pair<XtreamEpgProgramDto, EpgProgram>>.toEpgNowNext(nowMs: Long): EpgNowNext? {
    val entries = this
    if (entries.isEmpty()) return null

    val nowPlayingIndex = entries.indexOfFirst { (dto, _) ->
        dto.nowPlaying.asBoolean() == true
    }
    val activeIndex = entries.indexOfFirst { (_, program) ->
        val start = program.startTimeMs ?: return@indexOfFirst false
        val end = program.endTimeMs ?: return@indexOfFirst false
        start <= nowMs && nowMs < end
    }
    // Also matches a running program, but activeIndex is checked first; this catches, for example,
    // a program with only a future end time or only a future start.
    val nextUpcomingIndex = entries.indexOfFirst { (_, program) ->
        program.endTimeMs?.let { end -> end > nowMs } == true || program.startTimeMs?.let { it >= nowMs } == true
    }
    // The final fallback 0 covers lists where some program has no end time and none starts later,
    // so the first program is treated as now.
    val currentIndex = when {
        nowPlayingIndex >= 0 -> nowPlayingIndex
        activeIndex >= 0 -> activeIndex
        nextUpcomingIndex >= 0 -> nextUpcomingIndex
        // Every program has ended: none is on now, and none is next.
        entries.all { (_, program) -> program.endTimeMs?.let { it <= nowMs } == true } -> entries.size
        else -> 0
    }

    // Next is simply the entry after now in list order; for the past-the-end index, drop gives an
    // empty list and next is null.
    val programs = entries.map { it.second }
    return EpgNowNext(
        now = programs.getOrNull(currentIndex),
        next = programs.drop(currentIndex + 1).firstOrNull(),
        programs = programs,
    )
}

/**
 * Drops DTOs without a usable title, then sorts by start time with unknown starts last and ties
 * ordered by title.
 */
internal fun List<XtreamEpgProgramDto>.toEpgEntries(): List<Pair<XtreamEpgProgramDto, EpgProgram>> {
    return mapNotNull { dto ->
        dto.toProgram()?.let { program -> dto to program }
    }.sortedWith(
        compareBy<Pair<XtreamEpgProgramDto, EpgProgram>> { (_, program) ->
            program.startTimeMs ?: Long.MAX_VALUE
        }.thenBy { (_, program) -> program.title },
    )
}

/**
 * Titles and descriptions may arrive as Base64 and are decoded when they pass the checks of
 * decodeBase64Utf8IfNeeded; numeric timestamps win over text times.
 */
private fun XtreamEpgProgramDto.toProgram(): EpgProgram? {
    val rawTitle = title ?: return null
    val decodedTitle = rawTitle.decodeBase64Utf8IfNeeded()
    // A title that is blank after decoding drops the program.
    if (decodedTitle.isBlank()) return null

    val startMs = startTimestamp?.asEpochMs()
        ?: start.asDateTimeMs()
    val endMs = stopTimestamp?.asEpochMs()
        ?: end.asDateTimeMs()

    return EpgProgram(
        title = decodedTitle,
        startTimeMs = startMs,
        endTimeMs = endMs,
        description = description?.decodeBase64Utf8IfNeeded()?.takeIf { it.isNotBlank() },
    )
}

/**
 * Numbers and booleans give their text; objects, arrays, JSON null and blank strings give null.
 */
internal fun JsonElement?.asText(): String? = (this as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/**
 * kotlinx twin of metadataText: trimmed primitives, arrays joined with ", ", anything else null.
 */
private fun JsonElement?.asMetadataText(): String? = when (this) {
    is JsonPrimitive -> contentOrNull?.trim()?.takeIf { it.isNotBlank() }
    is JsonArray -> mapNotNull { it.asMetadataText() }
        .joinToString(", ")
        .takeIf { it.isNotBlank() }
    else -> null
}

/**
 * The same words as booleanValue, but arrays are not unwrapped; the number 1 and the string "1"
 * both read as true.
 */
internal fun JsonElement?.asBoolean(): Boolean? {
    val value = (this as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase(Locale.US) ?: return null
    return when (value) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
}

/**
 * Non-integer text such as "1.7e9" gives null; "1700000000" becomes 1,700,000,000,000 ms.
 */
private fun JsonElement.asEpochMs(): Long? {
    val raw = asText()?.toLongOrNull() ?: return null
    // Values below 10^11 are taken as seconds.
    return if (raw < 100_000_000_000L) raw * 1_000L else raw
}

/**
 * Integer strings follow the same seconds-or-milliseconds rule as asEpochMs; other text is tried
 * against the patterns in order, and patterns without a zone are read in the device's default time
 * zone, as SimpleDateFormat does.
 */
private fun String?.asDateTimeMs(): Long? {
    val value = this?.trim()?.takeIf { it.isNotBlank() } ?: return null
    value.toLongOrNull()?.let { raw ->
        return if (raw < 100_000_000_000L) raw * 1_000L else raw
    }
    val formats = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ss",
        "",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "",
        "",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "dd-MM-yyyy HH:mm:ss",
        "dd/MM/yyyy HH:mm:ss",
    )
    // SimpleDateFormat keeps mutable parse state, so a fresh one is built for each attempt rather
    // than shared.
    return formats.firstNotNullOfOrNull { pattern ->
        val formatter = SimpleDateFormat(pattern, Locale.US)
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        formatter.isLenient = false
        // The ParsePosition form returns null on failure instead of throwing, and reports how far
        // it read for the whole-value check below.
        val position = ParsePosition(0)
        val date = formatter.parse(value, position)
        // Only accept a pattern that consumes the whole value.
        if (date != null && position.index == value.length) date.time else null
    }
}

/**
 * Groups episodes by season key. The object form {"1":[...],"2":[...]} keeps its keys and drops
 * seasons that fail to decode or are empty; the array form groups by each episode's season text,
 * "1" when it is missing; any other shape gives an empty map.
 */
internal fun JsonElement.asEpisodeGroups(json: Json): Map<String, List<XtreamEpisodeDto>> {
    return when (this) {
        is kotlinx.serialization.json.JsonObject -> mapNotNull { (season, element) ->
            val episodes = runCatching {
                json.decodeFromJsonElement<List<XtreamEpisodeDto>>(element)
            }.getOrDefault(emptyList())
            if (episodes.isEmpty()) null else season to episodes
        }.toMap()
        is JsonArray -> runCatching {
            json.decodeFromJsonElement<List<XtreamEpisodeDto>>(this)
        }.getOrDefault(emptyList())
            .groupBy { it.season.asText() ?: "1" }
        else -> emptyMap()
    }
}

/**
 * Treats text as Base64 only when, with whitespace removed, its length is a multiple of four and
 * at least 4, and it uses only the standard or URL-safe alphabet and '='. Ordinary words can pass
 * these tests, so the UTF-8 and printable checks below decide whether to keep the decoded text;
 * otherwise the original string is returned unchanged.
 */
private fun String.decodeBase64Utf8IfNeeded(): String {
    val compact = filterNot { it.isWhitespace() }
    if (compact.length < 4 || compact.length % 4 != 0) return this
    if (!compact.all { ch ->
            ch in 'A'..'Z' ||
                ch in 'a'..'z' ||
                ch in '0'..'9' ||
                ch == '+' ||
                ch == '/' ||
                ch == '-' ||
                ch == '_' ||
                ch == '='
        }
    ) {
        return this
    }

    // Any exception while decoding leaves the original text.
    val decoded = runCatching {
        String(compact.decodeBase64Bytes(), Charsets.UTF_8)
    }.getOrNull() ?: return this

    // Invalid UTF-8 turns into U+FFFD when the String is built, so its presence means the bytes
    // were not UTF-8 text.
    if (decoded.contains('\uFFFD')) return this
    // Keep the decoded text only if at least 90% of it is printable.
    val printableChars = decoded.count { ch -> !ch.isISOControl() || ch == '\n' || ch == '\r' || ch == '\t' }
    // For example, 20 decoded characters with 2 control characters give 18 ≥ 20 × 9 / 10 = 18, so
    // the decoded text is kept.
    return if (decoded.isNotBlank() && printableChars >= decoded.length.coerceAtLeast(1) * 9 / 10) {
        decoded
    } else {
        this
    }
}

/**
 * Shifts in 6 bits per character and writes a byte whenever 8 or more bits are pending; '=' is
 * skipped, so padding never writes anything, and leftover bits under 8 are dropped. Four
 * characters give 24 bits and 3 bytes, and two characters give 12 bits and 1 byte. Only the low
 * bits+8 bits of buffer are ever read, so bits shifted past 32 do not change the output.
 */
private fun String.decodeBase64Bytes(): ByteArray {
    val output = ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    forEach { ch ->
        if (ch == '=') return@forEach
        buffer = (buffer shl 6) or base64Value(ch)
        bits += 6
        if (bits >= 8) {
            bits -= 8
            output.write((buffer shr bits) and 0xFF)
        }
    }
    return output.toByteArray()
}

/**
 * Accepts both alphabets: '+' and '-' map to 62, '/' and '_' to 63.
 */
private fun base64Value(ch: Char): Int = when (ch) {
    in 'A'..'Z' -> ch - 'A'
    in 'a'..'z' -> ch - 'a' + 26
    in '0'..'9' -> ch - '0' + 52
    '+', '-' -> 62
    '/', '_' -> 63
    else -> throw IllegalArgumentException("Not a Base64 character")
}

/**
 * First run of four digits anywhere in a year or date field.
 */
private val YEAR_PATTERN = Regex("\\d{4}")
/**
 * A four-digit year in parentheses at the end of a name, allowing trailing spaces; group 1 holds
 * the digits.
 */
private val YEAR_SUFFIX_PATTERN = Regex("\\((\\d{4})\\)\\s*$")
/**
 * Cleans a container extension: "  .mkv?x=1" gives "mkv", "mp4/abc" gives "mp4", and anything left
 * that is not purely letters and digits, such as "m3u8-x", or that is null or blank, gives
 * defaultExtension.
 */
fun String?.playbackExtension(defaultExtension: String): String =
    this?.trim()
        ?.substringBefore("?")
        ?.substringBefore("#")
        ?.trimStart(*charArrayOf('.'))
        ?.substringBefore("/")
        ?.substringBefore("\\")
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { it.matches(Regex("[A-Za-z0-9]+")) }
        ?: defaultExtension

/**
 * Client of the Xtream Codes `player_api.php` JSON API of one provider server; every call takes
 * the connection (server URL, username, password) it speaks for. Item ids are "live:<stream_id>",
 * "movie:<stream_id>", "series:<series_id>" and "episode:<id>"; stream URLs are
 * `{server}/{live|movie|series}/{user}/{pass}/{id}.{ext}`.
 */
class XtreamApi(private val okHttp: OkHttpClient = applicationClient()) {
    constructor(context: Context, okHttp: OkHttpClient) : this(okHttp)

    /**
     * Unknown keys are ignored, loose JSON is accepted, and nulls or bad values for non-nullable
     * fields with defaults take the default.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** Throws unless the server accepts the username and password of an active account. */
    suspend fun validate(connection: IptvConnection) {
        // A reply that is not an object, or has no user_info, fails the auth check below.
        val root = requestJson(connection) as? kotlinx.serialization.json.JsonObject
        val userInfo = root?.get("user_info") as? kotlinx.serialization.json.JsonObject
        check(userInfo?.get("auth").asBoolean() == true) { "The server rejected the username or password" }
        val status = userInfo?.get("status").asText()
        // A missing status passes; any status other than "Active" fails and is named in the
        // message.
        check(status == null || status.equals("Active", ignoreCase = true)) { "The account is $status" }
    }

    suspend fun loadLiveCategories(connection: IptvConnection): List<Category> = categories(connection, "get_live_categories")

    suspend fun loadVodCategories(connection: IptvConnection): List<Category> = categories(connection, "get_vod_categories")

    suspend fun loadSeriesCategories(connection: IptvConnection): List<Category> = categories(connection, "get_series_categories")

    /**
     * Channels of one category, or all of them. Items keep the category the provider reports, so a
     * provider that ignores the filter shows. A whole list that covers only one of several
     * categories gets the missing ones fetched one by one, unless [recoverCategories] is false.
     */
    suspend fun loadLiveStreams(
        connection: IptvConnection,
        categoryId: String? = null,
        recoverCategories: Boolean = true,
    ): List<PlaybackItem> {
        // Built once per list and prepended to every stream id.
        val prefix = connection.streamPrefix("live")
        val items = streams(connection, "get_live_streams", categoryId) { it.toPlaybackItem(connection, "live", prefix, "ts") }
        // Recovery runs only for a whole-list call; the per-category calls below pass false, so
        // they never trigger recovery themselves.
        if (categoryId != null || !recoverCategories) return items
        return withMissingCategories(items, { loadLiveCategories(connection) }) { loadLiveStreams(connection, it, false) }
    }

    suspend fun loadLiveStreams(connection: IptvConnection, recoverCategories: Boolean): List<PlaybackItem> =
        loadLiveStreams(connection, null, recoverCategories)

    /** Movies of one category, or all of them; the rules of [loadLiveStreams] apply. */
    suspend fun loadVodStreams(
        connection: IptvConnection,
        categoryId: String? = null,
        recoverCategories: Boolean = true,
    ): List<PlaybackItem> {
        val prefix = connection.streamPrefix("movie")
        val items = streams(connection, "get_vod_streams", categoryId) { it.toPlaybackItem(connection, "movie", prefix, "mp4") }
        if (categoryId != null || !recoverCategories) return items
        return withMissingCategories(items, { loadVodCategories(connection) }) { loadVodStreams(connection, it, false) }
    }

    /**
     * Series of one category, or all of them. Without [fetchDetails] the items leave out the
     * detail fields (backdrop, genres, plot, language), as the browse catalog keeps them.
     */
    suspend fun loadSeriesStreams(
        connection: IptvConnection,
        categoryId: String? = null,
        fetchDetails: Boolean = true,
    ): List<SeriesItem> = streams(connection, "get_series", categoryId) { item ->
        item.toSeriesItem(connection)?.let {
            // Detail fields are cleared after mapping, so the mapper itself stays the same for
            // both modes.
            if (fetchDetails) it else it.copy(backdropUrl = null, genres = emptyList(), plot = null, language = null)
        }
    }

    /** Seasons in number order, each with its episodes in number order. */
    suspend fun loadSeriesDetails(connection: IptvConnection, series: SeriesItem): SeriesDetails {
        // The API takes the bare numeric id, so the "series:" prefix is removed.
        val root = requestJson(connection, "action" to "get_series_info", "series_id" to series.id.removePrefix("series:"))
        val info = json.decodeFromJsonElement<XtreamSeriesInfoResponse>(root)
        // Season names keyed by season number text; blank names count as absent, and such seasons
        // fall back to "Season N" below.
        val seasonNames = info.seasons.associate { it.seasonNumber.asText() to it.name?.takeIf(String::isNotBlank) }
        val prefix = connection.streamPrefix("series")
        // Seasons are sorted numerically with non-numeric keys last: keys "10", "2", "1" give 1,
        // 2, 10, where string order would put 10 before 2.
        val seasons = info.episodes?.asEpisodeGroups(json).orEmpty().entries
            .sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }
            .map { (season, episodes) ->
                val name = seasonNames[season] ?: "Season $season"
                val items = episodes.mapNotNull { episode ->
                    val id = episode.id.asText() ?: return@mapNotNull null
                    val number = episode.episodeNumber.asText()?.toIntOrNull()
                    // URL is the series prefix, the episode id and its extension, defaulting to
                    // mp4; the episode's own season number wins over the group key.
                    PlaybackItem(
                        id = "episode:$id",
                        title = episode.title?.takeIf(String::isNotBlank) ?: "Episode ${number ?: id}",
                        url = prefix + id + "." + episode.extension.playbackExtension("mp4"),
                        sourceConnectionId = connection.id,
                        categoryId = season,
                        categoryName = name,
                        posterUrl = episode.info?.movieImage ?: series.posterUrl,
                        seriesId = series.id,
                        seasonNumber = episode.season.asText()?.toIntOrNull() ?: season.toIntOrNull(),
                        episodeNumber = number,
                        isLive = false,
                    )
                }.sortedBy { it.episodeNumber ?: Int.MAX_VALUE }
                SeriesSeason(season, name, items)
            }
        return SeriesDetails(series, seasons)
    }

    /**
     * Now and next of a channel from the short EPG; when it holds fewer than
     * MIN_LIVE_INSPECTOR_PROGRAMS programs, the full listing is asked for as well.
     */
    suspend fun loadLiveSchedule(connection: IptvConnection, streamId: Int): EpgNowNext? {
        // Programs from the short EPG, sorted by start.
        val short = epgEntries(connection, "get_short_epg", streamId, "limit" to SHORT_EPG_PROGRAM_LIMIT.toString())
        // The full table replaces the short list only when it returned more programs; its failure
        // is swallowed and the short result kept, while a failure of the short request itself
        // propagates.
        val entries = if (short.size >= MIN_LIVE_INSPECTOR_PROGRAMS) short else {
            runCatching { epgEntries(connection, "get_simple_data_table", streamId) }.getOrNull()
                ?.takeIf { it.size > short.size } ?: short
        }
        // Now and next are judged against the device clock.
        return entries.toEpgNowNext(System.currentTimeMillis())
    }

    /** The full listing of a channel in start order, for a guide row. */
    suspend fun loadEpgPrograms(connection: IptvConnection, streamId: Int): List<EpgProgram> =
        epgEntries(connection, "get_simple_data_table", streamId).map { it.second }

    /**
     * Categories whose id is not readable text are dropped.
     */
    private suspend fun categories(connection: IptvConnection, action: String): List<Category> =
        json.decodeFromJsonElement<List<XtreamCategoryDto>>(requestJson(connection, "action" to action))
            .mapNotNull { dto -> dto.id.asText()?.let { Category(it, dto.name) } }

    /**
     * Shared by both EPG actions: fetches with the stream id and any extra parameters, extracts
     * programs from whatever shape came back and sorts them.
     */
    private suspend fun epgEntries(
        connection: IptvConnection,
        action: String,
        streamId: Int,
        vararg extra: Pair<String, String>,
    ): List<Pair<XtreamEpgProgramDto, EpgProgram>> =
        extractEpgProgramDtos(requestJson(connection, "action" to action, "stream_id" to streamId.toString(), *extra)).toEpgEntries()

    /** Reads the stream array item by item, keeping only STREAM_FIELD_KEYS of each object. */
    private suspend fun <T : Any> streams(
        connection: IptvConnection,
        action: String,
        categoryId: String?,
        map: (JsonObject) -> T?,
    ): List<T> = request(connection, "action" to action, "category_id" to categoryId) { body ->
        val reader = JsonReader(body)
        // A body that is not a top-level array, such as an error object, gives an empty list.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return@request emptyList()
        val items = ArrayList<T>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Elements that are not objects are skipped.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            val item = JsonObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Whitelisted values are parsed into a Gson tree; every other value is skipped
                // without being built.
                if (name in STREAM_FIELD_KEYS) item.add(name, JsonParser.parseReader(reader)) else reader.skipValue()
            }
            reader.endObject()
            // Items for which the mapper returns null are left out.
            map(item)?.let(items::add)
        }
        reader.endArray()
        items
    }

    /**
     * Reads the whole body into memory and parses it with the lenient Json instance.
     */
    private suspend fun requestJson(connection: IptvConnection, vararg params: Pair<String, String?>): JsonElement =
        request(connection, *params) { json.parseToJsonElement(it.readText()) }

    /**
     * Builds {server}/player_api.php with username and password as query parameters and adds every
     * parameter whose value is not null, so a null categoryId leaves out category_id. The blocking
     * OkHttp call runs on Dispatchers.IO; a non-2xx answer throws IOException, and read must
     * consume the body before returning because the response is closed afterwards.
     */
    private suspend fun <T> request(
        connection: IptvConnection,
        vararg params: Pair<String, String?>,
        read: (Reader) -> T,
    ): T = withContext(Dispatchers.IO) {
        // Trailing slashes are removed before the segment is added; toHttpUrl throws
        // IllegalArgumentException for a URL it cannot parse.
        val url = connection.url.trimEnd('/').toHttpUrl().newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", connection.username.orEmpty())
            .addQueryParameter("password", connection.password.orEmpty())
            .apply { params.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) } }
            .build()
        // use closes the response and its body once read returns or throws.
        okHttp.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The Xtream server answered HTTP ${response.code}")
            read(response.body!!.charStream())
        }
    }

    /**
     * Adds the categories a whole list left out, fetched one by one (4 at a time), when the list
     * covers a single one of several categories; fetched items take the category asked for.
     */
    private suspend fun withMissingCategories(
        items: List<PlaybackItem>,
        categories: suspend () -> List<Category>,
        load: suspend (String) -> List<PlaybackItem>,
    ): List<PlaybackItem> {
        // Recovery is tried only when the items report exactly one category; none or several
        // return the list unchanged.
        val represented = items.mapNotNull { it.categoryId }.toSet()
        if (represented.size != 1) return items
        val known = categories()
        // With fewer than two known categories there is nothing to add.
        if (known.size < 2) return items
        // At most four category requests are in flight at once.
        val requests = Semaphore(4)
        // Inside coroutineScope, a failure of any load cancels the others and propagates to the
        // caller.
        val recovered = coroutineScope {
            known.filterNot { it.id in represented }.map { category ->
                async { requests.withPermit { load(category.id).map { it.copy(categoryId = category.id) } } }
            }.awaitAll().flatten()
        }
        // The original items come first, so they win over recovered copies with the same id.
        return (items + recovered).distinctBy { it.id }
    }

    companion object {
        /**
         * Created on first use and then reused by every caller of applicationClient.
         */
        private val client by lazy { OkHttpClient() }

        /** The app's one OkHttpClient (one connection pool), shared with the update download. */
        fun applicationClient(): OkHttpClient = client
    }
}

/**
 * Builds {server}/{kind}/{user}/{pass}/; the empty last segment gives the trailing slash, so an id
 * and extension can be appended directly, and addPathSegment percent-encodes the username and
 * password.
 */
private fun IptvConnection.streamPrefix(kind: String): String = url.trimEnd('/').toHttpUrl().newBuilder()
    .addPathSegment(kind)
    .addPathSegment(username.orEmpty())
    .addPathSegment(password.orEmpty())
    .addPathSegment("")
    .build()
    .toString()

/**
 * Keeps only the first of a comma-separated list, so "a.jpg, b.jpg" gives "a.jpg"; an array is
 * joined with ", " by text first, so its first element is taken.
 */
private fun JsonObject.backdropUrl(): String? = text("backdrop_path", "backdrop")?.substringBefore(", ")

/**
 * Maps one trimmed stream object to an item, or null without a stream_id. The title falls back to
 * the id, the extension falls back to defaultExtension ("ts" for live, "mp4" for movies), and only
 * live items are marked isLive.
 */
private fun JsonObject.toPlaybackItem(connection: IptvConnection, kind: String, prefix: String, defaultExtension: String): PlaybackItem? {
    val streamId = text("stream_id") ?: return null
    val region = regionMetadata()
    return PlaybackItem(
        id = "$kind:$streamId",
        title = text("name") ?: streamId,
        url = prefix + streamId + "." + text("container_extension").playbackExtension(defaultExtension),
        sourceConnectionId = connection.id,
        categoryId = text("category_id"),
        originRegion = region.originRegion,
        restrictionRegion = region.restrictionRegion,
        isRegionRestricted = region.isRegionRestricted,
        posterUrl = text("stream_icon", "cover", "movie_image"),
        backdropUrl = backdropUrl(),
        genres = genreValues(),
        releaseYear = releaseYear(),
        rating = number("rating", "vote_average"),
        plot = text("plot", "description", "overview"),
        durationMs = durationMillis(),
        addedAtMs = epochMillis("added", "added_at", "created_at", "last_modified"),
        language = text(*GENERIC_LANGUAGE_KEYS),
        audioLanguages = languageValues(*AUDIO_LANGUAGE_KEYS).distinctLanguageValues(),
        subtitleLanguages = languageValues(*SUBTITLE_LANGUAGE_KEYS).distinctLanguageValues(),
        isLive = kind == "live",
    )
}

/**
 * Series counterpart of toPlaybackItem with no stream URL; the cover is preferred over stream_icon
 * and last_modified over the added keys, and a missing series_id gives null.
 */
private fun JsonObject.toSeriesItem(connection: IptvConnection): SeriesItem? {
    val seriesId = text("series_id") ?: return null
    return SeriesItem(
        id = "series:$seriesId",
        title = text("name") ?: seriesId,
        sourceConnectionId = connection.id,
        categoryId = text("category_id"),
        posterUrl = text("cover", "stream_icon"),
        backdropUrl = backdropUrl(),
        genres = genreValues(),
        releaseYear = releaseYear(),
        rating = number("rating", "vote_average"),
        plot = text("plot", "description", "overview"),
        addedAtMs = epochMillis("last_modified", "added", "added_at"),
        language = text(*GENERIC_LANGUAGE_KEYS),
        audioLanguages = languageValues(*AUDIO_LANGUAGE_KEYS).distinctLanguageValues(),
        subtitleLanguages = languageValues(*SUBTITLE_LANGUAGE_KEYS).distinctLanguageValues(),
    )
}
