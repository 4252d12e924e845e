/*
 * Supports catalog loading and search by stripping heavy metadata from catalogs, folding text into
 * accent-free lowercase search keys, and merging per-category loads into catalog state. A category
 * merge checks whether the provider honored the requested category; if it did not, the loaded list
 * replaces the whole catalog. Search scans documents against tokens with a result cap and periodic
 * cancellation checks. The file also shares one Mutex per connection, fetches and parses an M3U
 * playlist with timeouts, stamps items with their source connection and prepends an "All"
 * category.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.SeriesSeason

import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

internal const val MAX_BACKGROUND_REFRESH_ITEMS = 20_000

internal const val MAX_CONCURRENT_MOVIE_CATEGORY_REQUESTS = 4

private val SEARCH_WHITESPACE = Regex("\\s+")

/**
 * Matches nonspacing marks, which NFD decomposition splits off from accented letters so they can
 * be removed.
 */
private val SEARCH_MARKS = Regex("\\p{Mn}+")

internal const val ALL_CATEGORY_ID: String = "all"

/** Strips backdrop, genres, plot and language from every item when any item still carries them. */
internal fun CatalogState.compactForMovieBrowsing(): CatalogState {
    // Returns the same instance when nothing needs stripping, so an already compact catalog is not
    // copied again.
    if (items.none(PlaybackItem::hasHeavyBrowseMetadata)) return this
    return copy(items = items.map { item ->
        item.copy(
            backdropUrl = null,
            genres = emptyList(),
            plot = null,
            language = null
        )
    })
}

/** Strips backdrop, genres, plot and language from every series when any series still carries them. */
internal fun SeriesCatalogState.compactForSeriesBrowsing(): SeriesCatalogState {
    if (items.none(SeriesItem::hasHeavyBrowseMetadata)) return this
    return copy(items = items.map { item ->
        item.copy(
            backdropUrl = null,
            genres = emptyList(),
            plot = null,
            language = null
        )
    })
}

private fun PlaybackItem.hasHeavyBrowseMetadata(): Boolean =
    backdropUrl != null || genres.isNotEmpty() || plot != null || language != null

private fun SeriesItem.hasHeavyBrowseMetadata(): Boolean =
    backdropUrl != null || genres.isNotEmpty() || plot != null || language != null

/**
 * Example: "  Le  Café " gives ["le", "cafe"]; a blank string gives an empty list, and an empty
 * token list makes searchDocuments match every document up to its cap.
 */
internal fun String.tokens(): List<String> = searchKey()
    .split(SEARCH_WHITESPACE)
    .filter(String::isNotBlank)

/**
 * Example: "Café" decomposes to "Cafe" plus a combining accent, the accent is removed, and the
 * result is "cafe".
 */
internal fun String.searchKey(): String = Normalizer
    .normalize(trim(), Normalizer.Form.NFD)
    .replace(SEARCH_MARKS, "")
    .lowercase(Locale.US)

// True when the provider returned items of another category, i.e. it ignored
// the requested category filter.
internal fun List<PlaybackItem>.providerIgnoredCategory(
    requestedCategoryId: String
): Boolean = any {
    // Items with a null or blank category are ignored, so only a concrete, different category
    // counts as evidence.
    !it.categoryId.isNullOrBlank() && it.categoryId != requestedCategoryId
}

internal fun List<SeriesItem>.providerIgnoredSeriesCategory(
    requestedCategoryId: String
): Boolean = any {
    !it.categoryId.isNullOrBlank() && it.categoryId != requestedCategoryId
}

internal fun CatalogState.mergeCategory(
    categoryId: String,
    loaded: List<PlaybackItem>
): CatalogState {
    // If the provider ignored the filter, the loaded list replaces the whole catalog, loaded ids
    // are cleared and the catalog is marked complete. Otherwise only that category's old items are
    // swapped out, the id is added and isComplete becomes false. Example: loading "a" where one
    // item has category "c" keeps only the loaded items.
    val providerIgnoredFilter = loaded.providerIgnoredCategory(categoryId)
    return copy(
        items = if (providerIgnoredFilter) {
            loaded
        } else {
            items.filterNot { it.categoryId == categoryId } + loaded
        },
        loadedCategoryIds = if (providerIgnoredFilter) {
            emptySet()
        } else {
            loadedCategoryIds + categoryId
        },
        isComplete = providerIgnoredFilter
    )
}

internal fun SeriesCatalogState.mergeCategory(
    categoryId: String,
    loaded: List<SeriesItem>
): SeriesCatalogState {
    // Mirrors the movie merge rules for series.
    val providerIgnoredFilter = loaded.providerIgnoredSeriesCategory(categoryId)
    return copy(
        items = if (providerIgnoredFilter) {
            loaded
        } else {
            items.filterNot { it.categoryId == categoryId } + loaded
        },
        loadedCategoryIds = if (providerIgnoredFilter) {
            emptySet()
        } else {
            loadedCategoryIds + categoryId
        },
        isComplete = providerIgnoredFilter
    )
}

private const val MAX_SEARCH_RESULTS_PER_TYPE = 300

internal const val MIN_SEARCH_QUERY_LENGTH = 2

/**
 * With this mask, cancellation is checked at indexes 0, 1024, 2048 and so on.
 */
private const val SEARCH_CANCELLATION_CHECK_MASK = 1023

/** Builds a bounded, cancellable list of the documents whose text contains every token. */
internal suspend fun <D, T> List<D>.searchDocuments(
    tokens: List<String>,
    item: (D) -> T,
    text: (D) -> String
): List<T> {
    val matches = ArrayList<T>(minOf(size, MAX_SEARCH_RESULTS_PER_TYPE))
    forEachIndexed { index, document ->
        if (index and SEARCH_CANCELLATION_CHECK_MASK == 0) {
            coroutineContext.ensureActive()
        }
        // Each token is matched as a plain case-sensitive substring, so it matches only if the
        // text holds it in the same form.
        if (tokens.all(text(document)::contains)) {
            matches += item(document)
            // Stops scanning once 300 matches are collected.
            if (matches.size == MAX_SEARCH_RESULTS_PER_TYPE) return matches
        }
    }
    return matches
}

internal fun ConcurrentHashMap<IptvConnection, Mutex>.lockFor(
    connection: IptvConnection
): Mutex {
    this[connection]?.let { return it }

    val candidate = Mutex()
    // putIfAbsent makes concurrent callers for one connection share one Mutex; a losing candidate
    // is discarded.
    return putIfAbsent(connection, candidate) ?: candidate
}

internal fun URL.parseM3UWithTimeouts(
    userAgent: String
): CatalogState {
    // Timeouts are in milliseconds: 8 seconds to connect, 12 seconds per read.
    val connection = openConnection().apply {
        connectTimeout = 8_000
        readTimeout = 12_000
        setRequestProperty("User-Agent", userAgent)
    }
    // The finally block disconnects an HTTP connection after both success and failure; non-HTTP
    // connections skip the status check.
    try {
        // Only a successful response body is parsed; an error response is
        // reported with a short excerpt of its body.
        if (connection is HttpURLConnection) {
            val status = connection.responseCode
            if (status !in 200..299) {
                // Example: HTTP 404 with body "Not found" yields "Playlist request failed with
                // HTTP 404: Not found"; an empty or missing body adds no suffix.
                val detail = connection.errorStream?.use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8).take(160)
                }.orEmpty().takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()
                throw IllegalStateException("Playlist request failed with HTTP $status$detail")
            }
        }
        return connection.getInputStream().bufferedReader().use { reader ->
            M3UParser.parse(reader, toString())
        }
    } finally {
        (connection as? HttpURLConnection)?.disconnect()
    }
}

internal fun CatalogState.withSource(connectionId: String): CatalogState =
    copy(items = items.map { it.copy(sourceConnectionId = connectionId) })

internal fun SeriesCatalogState.withSource(connectionId: String): SeriesCatalogState =
    copy(items = items.map { it.copy(sourceConnectionId = connectionId) })

/**
 * Stamps the series and every episode in every season.
 */
internal fun SeriesDetails.withSource(connectionId: String): SeriesDetails =
    copy(
        series = series.copy(sourceConnectionId = connectionId),
        seasons = seasons.map { season ->
            season.copy(episodes = season.episodes.map { it.copy(sourceConnectionId = connectionId) })
        }
    )

/**
 * An empty list stays empty, so no lone "All" entry appears.
 */
internal fun List<Category>.withAll(): List<Category> =
    if (isEmpty()) emptyList() else listOf(Category("all", "All")) + this
