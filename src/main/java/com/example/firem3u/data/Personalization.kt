/*
 * Turns playlist items, series, watch progress, favorites and user collections into ordered lists
 * of SmartGroup shelves built from personalization keys. buildPlaybackGroups sends a list to the
 * live or movie builder, and buildSeriesGroups sends series to the indexed series builder. Each
 * builder first checks the list size, and above MAX_ITEMS_FOR_DERIVED_GROUPS it hands off to a
 * large-catalog builder that stores counts and category ids in place of per-item key sets. Smaller
 * lists are indexed once with key, year, genres or search text, then filtered into favorites,
 * progress, year, genre, facet, collection and provider-category groups. Every builder puts the
 * "all" group first and keeps only the first group for each id.
 */
package com.example.firem3u.data

import com.example.firem3u.model.Category
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Prefix for group ids that mirror a provider category; the text after it is the category id.
 */
internal const val PROVIDER_GROUP_PREFIX = "provider:"
/**
 * Prefix for groups computed in this file, which keeps their ids apart from provider category
 * group ids.
 */
internal const val SMART_GROUP_PREFIX = "smart:"
/**
 * Default limit used by selectRecentHomeItems.
 */
internal const val MAX_HOME_RECENT_ITEMS = 8
/**
 * Size threshold: a list with more items than this skips per-item indexing and goes to a
 * large-catalog builder.
 */
private const val MAX_ITEMS_FOR_DERIVED_GROUPS = 20_000

/**
 * A rule matches when any of its terms appears as a whole word or phrase in an item's normalized
 * genres and category name. The list order is also the order in which genre groups are added.
 */
private val CONTENT_GENRES = listOf(
    GenreRule("action", "Action", setOf("action", "martial arts")),
    GenreRule("thriller", "Thriller", setOf("thriller", "suspense")),
    GenreRule("comedy", "Comedy", setOf("comedy", "stand up")),
    GenreRule("drama", "Drama", setOf("drama")),
    GenreRule("horror", "Horror", setOf("horror")),
    GenreRule("documentary", "Documentary", setOf("documentary", "docuseries")),
    GenreRule("family", "Family", setOf("family")),
    GenreRule("animation", "Animation", setOf("animation", "animated", "anime")),
)

/**
 * linkedMapOf keeps insertion order, so facet groups always appear as sports, news, entertainment,
 * kids. Terms are matched against category names and, in the indexed path, also against channel
 * title plus category.
 */
private val LIVE_FACETS = linkedMapOf(
    "sports" to setOf("sports", "sport", "dazn", "espn", "bein", "nfl", "nba", "nhl", "mlb", "soccer", "football"),
    "news" to setOf("news", "cnn", "bbc news", "fox news", "cbc news"),
    "entertainment" to setOf("entertainment", "general", "variety"),
    "kids" to setOf("kids", "children", "junior", "nickelodeon", "cartoon"),
)

/**
 * Matches four-digit years from 1900 to 2099 that are not part of a longer digit run, so "Movie
 * (2019)" yields 2019 while "12023" yields nothing.
 */
private val YEAR_REGEX = Regex("""(?<!\d)(?:19|20)\d{2}(?!\d)""")
/**
 * Matches the combining marks left after NFD decomposition, so accents can be stripped.
 */
private val SEARCH_MARKS_REGEX = Regex("""\p{Mn}+""")
/**
 * Runs of anything but lowercase ASCII letters and digits. It is applied after lowercasing, so
 * each run collapses to one space.
 */
private val SEARCH_NON_ALPHANUMERIC_REGEX = Regex("[^a-z0-9]+")

/**
 * Keeps only entries whose connection equals selectedConnectionId, where null matches only items
 * with a null connection. Entries are sorted newest first, and repeat plays of the same
 * connection, id and url are then dropped, so the most recent play of each item is the one kept.
 */
internal fun selectRecentHomeItems(
    history: List<WatchHistoryItem>,
    selectedConnectionId: String?,
    limit: Int = MAX_HOME_RECENT_ITEMS,
): List<PlaybackItem> = history.asSequence()
    .filter { it.item.sourceConnectionId == selectedConnectionId }
    .sortedByDescending { it.watchedAtMs }
    .map { it.item }
    .distinctBy { item -> "${item.sourceConnectionId.orEmpty()}\n${item.id}\n${item.url}" }
    .take(limit)
    .toList()

/**
 * nowMs is used only on the movie path, as the reference time for Recently Added.
 */
internal fun buildPlaybackGroups(
    items: List<PlaybackItem>,
    providerCategories: List<Category>,
    progress: List<WatchProgress>,
    favoriteKeys: Set<String>,
    collections: List<UserCollection>,
    live: Boolean,
    nowMs: Long = System.currentTimeMillis(),
): List<SmartGroup> = if (live) {
    buildLivePlaybackGroups(items, providerCategories, progress, favoriteKeys, collections)
} else {
    buildMoviePlaybackGroups(items, providerCategories, progress, favoriteKeys, collections, nowMs)
}

/**
 * Adds groups in a fixed order: favorites, in progress, unwatched, recently added, years, genres,
 * collections, then provider categories. The "all" group is prepended at the end.
 */
private fun buildMoviePlaybackGroups(
    items: List<PlaybackItem>,
    providerCategories: List<Category>,
    progress: List<WatchProgress>,
    favoriteKeys: Set<String>,
    collections: List<UserCollection>,
    nowMs: Long,
): List<SmartGroup> {
    val computeDerivedGroups = items.size <= MAX_ITEMS_FOR_DERIVED_GROUPS
    // Above the threshold the indexed path is skipped entirely, and the large builder returns
    // counts in place of key sets.
    if (!computeDerivedGroups) {
        return buildLargePlaybackGroups(
            items = items,
            providerCategories = providerCategories,
            progress = progress,
            favoriteKeys = favoriteKeys,
            collections = collections,
            live = false,
        )
    }
    // If two progress entries share a key, associateBy keeps the later one.
    val progressByKey = progress.associateBy { it.item.personalizationKey() }
    // Each item's key, year and genres are computed once here and reused by every filter below.
    val indexedItems = items.map { item ->
        IndexedPlaybackItem(
            item = item,
            key = item.personalizationKey(),
            year = if (computeDerivedGroups) item.resolvedYear() else null,
            genres = if (computeDerivedGroups) item.normalizedGenres() else emptySet(),
        )
    }
    // Grouping by category once turns each provider category into a map lookup instead of a scan.
    val byCategory = indexedItems.groupBy { it.item.categoryId }
    val groups = mutableListOf<SmartGroup>()
    // Adds a smart group only when it has at least one item. mutableSetOf keeps insertion order,
    // so the sorted Recently Added order survives.
    fun add(id: String, title: String, matching: List<IndexedPlaybackItem>) {
        if (matching.isNotEmpty()) groups += SmartGroup("$SMART_GROUP_PREFIX$id", title, matching.mapTo(mutableSetOf()) { it.key })
    }
    add("favorites", "Favorites", indexedItems.filter { favoriteKeys.contains(it.key) })
    // An entry counts when it is unfinished and at least 10,000 ms in. For example, a movie
    // stopped at 9 s is left out and one stopped at 12 s is included.
    add("in-progress", "In Progress", indexedItems.filter {
        progressByKey[it.key]?.let { entry -> !entry.completed && entry.positionMs >= 10_000L } == true
    })
    if (computeDerivedGroups) {
        // Any progress entry excludes an item from Unwatched, even a completed one.
        add("unwatched", "Unwatched", indexedItems.filter { progressByKey[it.key] == null })
        add(
            "recently-added",
            "Recently Added",
            indexedItems.filter { addedRecently(it.item.addedAtMs, nowMs) }.sortedByDescending { it.item.addedAtMs },
        )
        // The current year comes from the device clock and default calendar, not from nowMs. Its
        // group is added before the other years.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val byYear = indexedItems.groupBy { it.year }
        add("year:$currentYear", currentYear.toString(), byYear[currentYear].orEmpty())
        // Takes the 12 newest distinct years, newest first, and skips the current year because it
        // was added above. If the current year is among the 12, at most 11 more groups are added.
        byYear.keys.filterNotNull().sortedDescending().take(12).forEach { year ->
            if (year != currentYear) add("year:$year", year.toString(), byYear[year].orEmpty())
        }
        // An item joins every genre it matched, so it can appear in several genre groups.
        val byGenre = mutableMapOf<String, MutableList<IndexedPlaybackItem>>()
        indexedItems.forEach { indexed -> indexed.genres.forEach { byGenre.getOrPut(it) { mutableListOf() } += indexed } }
        CONTENT_GENRES.forEach { add("genre:${it.id}", it.label, byGenre[it.id].orEmpty()) }
    }
    // Collections are ordered by their order value. Keys not present in this list are ignored, so
    // a collection with no matching items adds no group.
    collections.sortedBy { it.order }.forEach { collection ->
        val keys = collection.itemKeys.toHashSet()
        add("collection:${collection.id}", collection.name, indexedItems.filter { keys.contains(it.key) })
    }
    // The provider's "all" category is skipped because a synthetic "all" group is prepended.
    // Categories with no items in this list add nothing.
    providerCategories.filterNot { it.id == "all" }.forEach { category ->
        val matching = byCategory[category.id].orEmpty()
        if (matching.isNotEmpty()) {
            groups += SmartGroup("$PROVIDER_GROUP_PREFIX${category.id}", category.name, matching.mapTo(mutableSetOf()) { it.key })
        }
    }
    // distinctBy keeps the first group for each id, for example when providerCategories lists the
    // same id twice.
    return listOf(SmartGroup("all", "All", indexedItems.mapTo(mutableSetOf()) { it.key })) + groups.distinctBy { it.id }
}

/**
 * Each smart group's keys are ordered by the comparator below, while provider category groups keep
 * list order.
 */
private fun buildLivePlaybackGroups(
    items: List<PlaybackItem>,
    providerCategories: List<Category>,
    progress: List<WatchProgress>,
    favoriteKeys: Set<String>,
    collections: List<UserCollection>,
): List<SmartGroup> {
    if (items.size > MAX_ITEMS_FOR_DERIVED_GROUPS) {
        return buildLargePlaybackGroups(
            items = items,
            providerCategories = providerCategories,
            progress = progress,
            favoriteKeys = favoriteKeys,
            collections = collections,
            live = true,
        )
    }
    // If two progress entries share a key, the later one wins.
    val progressByKey = progress.associateBy { it.item.personalizationKey() }
    val computeFacets = items.size <= MAX_ITEMS_FOR_DERIVED_GROUPS
    // searchableText is the normalized title plus category name, padded with spaces. A term padded
    // the same way then matches only whole words: " espn " matches "ESPN 2" but not "espnews".
    val indexedItems = items.map { item ->
        @Suppress("DEPRECATION")
        IndexedLiveItem(
            item = item,
            key = item.personalizationKey(),
            searchableText = if (computeFacets) {
                " ${listOfNotNull(item.title, item.categoryName).joinToString(" ").groupSearchKey()} "
            } else {
                null
            },
        )
    }
    // Sorts favorites first, then higher play count, then more recent viewing, then title ignoring
    // case. Items without progress count as 0 plays at time 0.
    val comparator = compareByDescending<IndexedLiveItem> { favoriteKeys.contains(it.key) }
        .thenByDescending { progressByKey[it.key]?.playCount ?: 0 }
        .thenByDescending { progressByKey[it.key]?.lastWatchedAtMs ?: 0L }
        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.item.title }
    val byCategory = indexedItems.groupBy { it.item.categoryId }
    val groups = mutableListOf<SmartGroup>()
    // Unlike the movie builder, this sorts each group's members before collecting their keys.
    fun add(id: String, title: String, matching: List<IndexedLiveItem>) {
        if (matching.isNotEmpty()) {
            groups += SmartGroup(
                "$SMART_GROUP_PREFIX$id",
                title,
                matching.sortedWith(comparator).mapTo(mutableSetOf()) { it.key },
            )
        }
    }
    add("favorites", "Favorites", indexedItems.filter { favoriteKeys.contains(it.key) })
    // Most Watched needs a play count above zero.
    add("most-watched", "Most Watched", indexedItems.filter { (progressByKey[it.key]?.playCount ?: 0) > 0 })
    // Any item with a progress entry counts as recently watched.
    add("recent", "Recently Watched", indexedItems.filter { progressByKey[it.key] != null })
    // A channel joins a facet when its category name contains a facet term or when its own title
    // or category text does. For example, a channel titled "Sky Sport 1" in an unrelated category
    // still lands in sports.
    LIVE_FACETS.forEach { (id, terms) ->
        val normalizedTerms = terms.map { term -> " ${term.groupSearchKey()} " }
        // Category names are normalized and padded the same way, so "Sports HD" matches the term
        // sports but "Esports" does not.
        val matchingCategoryIds = providerCategories.filter { category ->
            val normalizedCategory = " ${category.name.groupSearchKey()} "
            normalizedTerms.any { normalizedCategory.contains(it) }
        }.mapTo(hashSetOf()) { it.id }
        add(
            id,
            id.titleCase(),
            if (computeFacets) {
                indexedItems.filter { indexed ->
                    indexed.item.categoryId in matchingCategoryIds ||
                        normalizedTerms.any { term -> indexed.searchableText?.contains(term) == true }
                }
            } else {
                indexedItems.filter { indexed -> indexed.item.categoryId in matchingCategoryIds }
            },
        )
    }
    // Collections keep their order value and ignore keys that are not in this list.
    collections.sortedBy { it.order }.forEach { collection ->
        val keys = collection.itemKeys.toHashSet()
        add("collection:${collection.id}", collection.name, indexedItems.filter { keys.contains(it.key) })
    }
    // Provider category groups keep list order and are not sorted by the comparator.
    providerCategories.filterNot { it.id == "all" }.forEach { category ->
        val matching = byCategory[category.id].orEmpty()
        if (matching.isNotEmpty()) {
            groups += SmartGroup("$PROVIDER_GROUP_PREFIX${category.id}", category.name, matching.mapTo(mutableSetOf()) { it.key })
        }
    }
    // The "all" group comes first, and duplicate group ids keep their first occurrence.
    return listOf(SmartGroup("all", "All", indexedItems.mapTo(mutableSetOf()) { it.key })) + groups.distinctBy { it.id }
}

// Large catalogs skip per-item indexing: groups carry keys or category counts instead of item lists.
private fun buildLargePlaybackGroups(
    items: List<PlaybackItem>,
    providerCategories: List<Category>,
    progress: List<WatchProgress>,
    favoriteKeys: Set<String>,
    collections: List<UserCollection>,
    live: Boolean,
): List<SmartGroup> {
    // The first item's connection stands for the whole list. Keys from other connections are
    // filtered out by largePlaybackSourceKeys.
    val first = items.firstOrNull()
    val sourceId = first?.sourceConnectionId
    // Counts come from the identity cache, so rebuilding groups for the same list instance does
    // not count again.
    val counts = cachedCategoryCounts(items) { item: PlaybackItem -> item.categoryId }
    // The "all" group carries an empty key set and the item count in place of every key.
    val groups = mutableListOf(
        SmartGroup("all", "All", emptySet(), items.size),
    )

    // Favorites are checked only for this connection's key prefix, not for membership in items.
    largePlaybackSourceKeys(sourceId, favoriteKeys)
        .takeIf { it.isNotEmpty() }
        ?.let { groups += SmartGroup("${SMART_GROUP_PREFIX}favorites", "Favorites", it) }

    // Progress-based live groups keep the order of the progress list rather than the comparator
    // order.
    if (live) {
        largePlaybackSourceKeys(
            sourceId,
            progress.asSequence()
                .filter { it.playCount > 0 }
                .map { it.item.personalizationKey() }
                .asIterable(),
        )
            .takeIf { it.isNotEmpty() }
            ?.let { groups += SmartGroup("${SMART_GROUP_PREFIX}most-watched", "Most Watched", it) }
        // Every progress entry counts as recently watched here, whatever its play count.
        largePlaybackSourceKeys(
            sourceId,
            progress.asSequence()
                .map { it.item.personalizationKey() }
                .asIterable(),
        )
            .takeIf { it.isNotEmpty() }
            ?.let { groups += SmartGroup("${SMART_GROUP_PREFIX}recent", "Recently Watched", it) }
        // Facets match on category names only and record the matched category ids with their
        // summed item count. For example, matched categories holding 300 and 120 channels give a
        // count of 420.
        LIVE_FACETS.forEach { (id, terms) ->
            val normalizedTerms = terms.map { term -> " ${term.groupSearchKey()} " }
            val matchingCategoryIds = providerCategories.filter { category ->
                val normalizedCategory = " ${category.name.groupSearchKey()} "
                normalizedTerms.any { normalizedCategory.contains(it) }
            }.mapTo(linkedSetOf()) { it.id }
            val count = matchingCategoryIds.sumOf { counts[it] ?: 0 }
            if (count > 0) {
                groups += SmartGroup(
                    "$SMART_GROUP_PREFIX$id",
                    id.titleCase(),
                    emptySet(),
                    count,
                    matchingCategoryIds,
                )
            }
        }
    } else {
        // Movies get only an In Progress group from progress, using the same 10,000 ms rule as the
        // indexed builder.
        largePlaybackSourceKeys(
            sourceId,
            progress.asSequence()
                .filter { !it.completed && it.positionMs >= 10_000L }
                .map { it.item.personalizationKey() }
                .asIterable(),
        )
            .takeIf { it.isNotEmpty() }
            ?.let { groups += SmartGroup("${SMART_GROUP_PREFIX}in-progress", "In Progress", it) }
    }

    // Collection keys are filtered by connection prefix only, not against the list.
    collections.sortedBy { it.order }.forEach { collection ->
        val keys = largePlaybackSourceKeys(sourceId, collection.itemKeys)
        if (keys.isNotEmpty()) {
            groups += SmartGroup("${SMART_GROUP_PREFIX}collection:${collection.id}", collection.name, keys)
        }
    }

    // Provider groups carry a count and a single category id in place of keys.
    providerCategories.filterNot { it.id == "all" }.forEach { category ->
        val count = counts[category.id] ?: 0
        if (count > 0) {
            groups += SmartGroup(
                "$PROVIDER_GROUP_PREFIX${category.id}",
                category.name,
                emptySet(),
                count,
                setOf(category.id),
            )
        }
    }

    // No "all" group is prepended here because it is already the first element of groups.
    return groups.distinctBy { it.id }
}

// Keeps only keys belonging to the given source; without a source all keys are kept.
private fun largePlaybackSourceKeys(
    sourceId: String?,
    keys: Iterable<String>,
): Set<String> = if (sourceId.isNullOrBlank()) {
    // With no connection, keys are kept in first-seen order, and duplicates are dropped by the
    // set.
    keys.toCollection(linkedSetOf())
} else {
    // Keys made with a connection start with its id and a newline, as personalizationKey builds
    // them. For example, source "a" keeps "a\n42" but not "ab\n42".
    val prefix = "$sourceId\n"
    keys.filterTo(linkedSetOf()) { it.startsWith(prefix) }
}

/**
 * Forwards every argument unchanged to the indexed series builder.
 */
internal fun buildSeriesGroups(
    items: List<SeriesItem>,
    providerCategories: List<Category>,
    episodeProgress: List<WatchProgress>,
    collections: List<UserCollection>,
    nowMs: Long = System.currentTimeMillis(),
): List<SmartGroup> = buildIndexedSeriesGroups(
    items = items,
    providerCategories = providerCategories,
    episodeProgress = episodeProgress,
    collections = collections,
    nowMs = nowMs,
)

private fun buildIndexedSeriesGroups(
    items: List<SeriesItem>,
    providerCategories: List<Category>,
    episodeProgress: List<WatchProgress>,
    collections: List<UserCollection>,
    nowMs: Long,
): List<SmartGroup> {
    // Lists above the threshold go to the large series builder, which holds counts and no per-item
    // keys.
    if (items.size > MAX_ITEMS_FOR_DERIVED_GROUPS) {
        return buildLargeSeriesGroups(
            items = items,
            providerCategories = providerCategories,
            episodeProgress = episodeProgress,
            collections = collections,
        )
    }
    // Episode progress is reduced to series ids. Any entry marks its series as watched, and an
    // unfinished entry at least 10,000 ms in marks it as in progress.
    val watchedSeriesIds = episodeProgress.mapNotNullTo(mutableSetOf()) { it.item.seriesId }
    val inProgressSeriesIds = episodeProgress.asSequence()
        .filter { !it.completed && it.positionMs >= 10_000L }
        .mapNotNullTo(mutableSetOf()) { it.item.seriesId }
    val computeDerivedGroups = items.size <= MAX_ITEMS_FOR_DERIVED_GROUPS
    // Same indexing as for movies, using the series personalization key.
    val indexedItems = items.map { item ->
        @Suppress("DEPRECATION")
        IndexedSeriesItem(
            item = item,
            key = item.personalizationKey(),
            year = if (computeDerivedGroups) item.resolvedYear() else null,
            genres = if (computeDerivedGroups) item.normalizedGenres() else emptySet(),
        )
    }
    val byCategory = indexedItems.groupBy { it.item.categoryId }
    val groups = mutableListOf<SmartGroup>()
    fun add(id: String, title: String, matching: List<IndexedSeriesItem>) {
        if (matching.isNotEmpty()) groups += SmartGroup("$SMART_GROUP_PREFIX$id", title, matching.mapTo(mutableSetOf()) { it.key })
    }
    // Series have no favorites group, so In Progress is the first smart group.
    add("in-progress", "In Progress", indexedItems.filter { it.item.id in inProgressSeriesIds })
    if (computeDerivedGroups) {
        // A series is unwatched only when none of its episodes has any progress entry.
        add("unwatched", "Unwatched", indexedItems.filterNot { it.item.id in watchedSeriesIds })
        add(
            "recently-added",
            "Recently Added",
            indexedItems.filter { addedRecently(it.item.addedAtMs, nowMs) }.sortedByDescending { it.item.addedAtMs },
        )
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val byYear = indexedItems.groupBy { it.year }
        add("year:$currentYear", currentYear.toString(), byYear[currentYear].orEmpty())
        // Same rule as for movies: the current year first, then up to the remaining newest of the
        // 12 most recent years.
        byYear.keys.filterNotNull().sortedDescending().take(12).forEach { year ->
            if (year != currentYear) add("year:$year", year.toString(), byYear[year].orEmpty())
        }
        val byGenre = mutableMapOf<String, MutableList<IndexedSeriesItem>>()
        indexedItems.forEach { indexed -> indexed.genres.forEach { byGenre.getOrPut(it) { mutableListOf() } += indexed } }
        CONTENT_GENRES.forEach { add("genre:${it.id}", it.label, byGenre[it.id].orEmpty()) }
    }
    // Collections are matched against series keys, so playback keys in a collection match nothing
    // here.
    collections.sortedBy { it.order }.forEach { collection ->
        val keys = collection.itemKeys.toHashSet()
        add("collection:${collection.id}", collection.name, indexedItems.filter { keys.contains(it.key) })
    }
    providerCategories.filterNot { it.id == "all" }.forEach { category ->
        val matching = byCategory[category.id].orEmpty()
        if (matching.isNotEmpty()) {
            groups += SmartGroup("$PROVIDER_GROUP_PREFIX${category.id}", category.name, matching.mapTo(mutableSetOf()) { it.key })
        }
    }
    // The "all" group comes first, and duplicate group ids keep their first occurrence.
    return listOf(SmartGroup("all", "All", indexedItems.mapTo(mutableSetOf()) { it.key })) + groups.distinctBy { it.id }
}

private fun buildLargeSeriesGroups(
    items: List<SeriesItem>,
    providerCategories: List<Category>,
    episodeProgress: List<WatchProgress>,
    collections: List<UserCollection>,
): List<SmartGroup> {
    // Episode progress supplies only series ids, so keys are rebuilt with the first item's
    // connection.
    val sourceId = items.firstOrNull()?.sourceConnectionId
    val counts = cachedCategoryCounts(items) { item: SeriesItem -> item.categoryId }
    val groups = mutableListOf(
        SmartGroup("all", "All", emptySet(), items.size),
    )

    // Each in-progress series id becomes a key through largeSeriesKey, in the same form as
    // SeriesItem.personalizationKey.
    episodeProgress.asSequence()
        .filter { !it.completed && it.positionMs >= 10_000L }
        .mapNotNull { it.item.seriesId }
        .mapTo(linkedSetOf()) { largeSeriesKey(sourceId, it) }
        .takeIf { it.isNotEmpty() }
        ?.let { groups += SmartGroup("${SMART_GROUP_PREFIX}in-progress", "In Progress", it) }

    // Same connection-prefix filter as largePlaybackSourceKeys, written inline.
    collections.sortedBy { it.order }.forEach { collection ->
        val keys = if (sourceId.isNullOrBlank()) {
            collection.itemKeys.toCollection(linkedSetOf())
        } else {
            val prefix = "$sourceId\n"
            collection.itemKeys.filterTo(linkedSetOf()) { it.startsWith(prefix) }
        }
        if (keys.isNotEmpty()) {
            groups += SmartGroup("${SMART_GROUP_PREFIX}collection:${collection.id}", collection.name, keys)
        }
    }

    // Provider groups carry a count and their category id in place of keys.
    providerCategories.filterNot { it.id == "all" }.forEach { category ->
        val count = counts[category.id] ?: 0
        if (count > 0) {
            groups += SmartGroup(
                "$PROVIDER_GROUP_PREFIX${category.id}",
                category.name,
                emptySet(),
                count,
                setOf(category.id),
            )
        }
    }

    return groups.distinctBy { it.id }
}

/**
 * Mirrors SeriesItem.personalizationKey, so source "s1" and series "7" give "s1\nseries:7".
 */
private fun largeSeriesKey(sourceId: String?, seriesId: String): String =
    if (sourceId.isNullOrBlank()) "series:$seriesId" else "$sourceId\nseries:$seriesId"

/**
 * Same ordering as the live comparator, but each comparison recomputes both items' keys.
 */
internal fun personalizedPlaybackComparator(
    progressByKey: Map<String, WatchProgress>,
    favoriteKeys: Set<String>,
): Comparator<PlaybackItem> = compareByDescending<PlaybackItem> { item -> favoriteKeys.contains(item.personalizationKey()) }
    .thenByDescending { item -> progressByKey[item.personalizationKey()]?.playCount ?: 0 }
    .thenByDescending { item -> progressByKey[item.personalizationKey()]?.lastWatchedAtMs ?: 0L }
    .thenBy(String.CASE_INSENSITIVE_ORDER) { item -> item.title }

/**
 * Genres are drawn from the explicit genre tags and the category name.
 */
internal fun PlaybackItem.normalizedGenres(): Set<String> = normalizedGenres(genres, categoryName)

internal fun SeriesItem.normalizedGenres(): Set<String> = normalizedGenres(genres, categoryName)

/**
 * An explicit release year wins; otherwise the last year found in the title is used.
 */
internal fun PlaybackItem.resolvedYear(): Int? = releaseYear ?: inferYear(title)

internal fun SeriesItem.resolvedYear(): Int? = releaseYear ?: inferYear(title)

/**
 * With a connection the key is connection id plus item id; without one it is item id plus url.
 */
internal fun PlaybackItem.personalizationKey(): String =
    if (sourceConnectionId.isNullOrBlank()) "$id\n$url" else "$sourceConnectionId\n$id"

/**
 * The "series:" marker keeps series keys apart from playback keys that share an id.
 */
internal fun SeriesItem.personalizationKey(): String =
    if (sourceConnectionId.isNullOrBlank()) "series:$id" else "$sourceConnectionId\nseries:$id"

private fun normalizedGenres(explicit: List<String>, categoryName: String?): Set<String> {
    // Explicit genres and the category name are joined and normalized, so ["Stand-Up"] and "Comedy
    // Movies" become "stand up comedy movies", which matches the comedy rule.
    val searchable = listOf(*explicit.toTypedArray(), categoryName).filterNotNull().joinToString(" ").groupSearchKey()
    // Result order follows CONTENT_GENRES, not the input order.
    return CONTENT_GENRES.filter { rule -> rule.terms.any(searchable::containsWordOrPhrase) }
        .mapTo(linkedSetOf()) { it.id }
}

/**
 * True when any term appears as a whole word or phrase in the normalized title plus category name.
 */
private fun PlaybackItem.matchesFacet(terms: Set<String>): Boolean {
    val text = listOfNotNull(title, categoryName).joinToString(" ").groupSearchKey()
    return terms.any(text::containsWordOrPhrase)
}

/**
 * Takes the last match, so "Blade Runner 2049 (2017)" gives 2017.
 */
private fun inferYear(title: String): Int? = YEAR_REGEX.findAll(title).lastOrNull()?.value?.toIntOrNull()?.takeIf { it in 1900..2100 }

// "Recently added" means within the last 90 days.
private fun addedRecently(addedAtMs: Long?, nowMs: Long): Boolean =
    addedAtMs != null && addedAtMs in (nowMs - 90L * 24L * 60L * 60L * 1000L)..nowMs

/**
 * Lowercases with Locale.US, decomposes accents, removes the marks and turns punctuation runs into
 * single spaces. For example, "Café-Crème!" becomes "cafe creme".
 */
private fun String.groupSearchKey(): String = lowercase(Locale.US)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace(SEARCH_MARKS_REGEX, "")
    .replace(SEARCH_NON_ALPHANUMERIC_REGEX, " ")
    .trim()

/**
 * Both sides are padded with spaces, so "the action hero" contains "action" but "transaction" does
 * not. The term is normalized here, while the receiver is expected to be normalized already.
 */
private fun String.containsWordOrPhrase(term: String): Boolean = " $this ".contains(" ${term.groupSearchKey()} ")

/**
 * Hyphens become spaces and each word's first letter is title-cased, so "most-watched" becomes
 * "Most Watched".
 */
private fun String.titleCase(): String = replace('-', ' ')
    .split(' ')
    .joinToString(" ") { word -> word.replaceFirstChar { char -> char.titlecase(Locale.US) } }

/**
 * This cache is shared by every caller and is touched only inside the synchronized
 * cachedCategoryCounts.
 */
private val categoryCountCache = arrayListOf<CategoryCountCacheEntry>()

// Counts are cached per list instance; entries hold the list weakly and are dropped once it is collected.
@Synchronized
private fun <T : Any> cachedCategoryCounts(
    items: List<T>,
    categoryId: (T) -> String?,
): Map<String?, Int> {
    // Entries whose list has been collected are pruned on every call, before the lookup.
    categoryCountCache.removeAll { cached -> cached.items.get() == null }
    // The lookup compares by identity, so an equal but distinct list is counted again. A cached
    // list's counts reflect its contents when it was first counted.
    categoryCountCache.firstOrNull { it.items.get() === items }?.let { return it.counts }
    // Items with a null category are counted under the null key.
    val counts = items.groupingBy(categoryId).eachCount()
    categoryCountCache += CategoryCountCacheEntry(WeakReference(items), counts)
    return counts
}
