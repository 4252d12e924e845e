/*
 * Builds the home screen's rows from watch progress, history, favorites and library, then
 * re-locates a saved focus position after the rows change. buildHomeShelves keeps each row to one
 * connection and at most eight items, and drops empty rows; resolveHomeShelfAnchor maps a saved
 * shelf id, item key and index onto the new rows.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress

internal fun resolveHomeShelfAnchor(
    shelves: List<HomeShelf>,
    shelfId: String?,
    itemKey: String?,
    index: Int,
): HomeShelfAnchor? {
    // Without both a shelf id and an item key there is nothing to restore.
    if (shelfId == null || itemKey == null) return null
    val original = shelves.firstOrNull { it.id == shelfId }
    // Prefer the original shelf if it still holds the item, otherwise any shelf that does.
    val replacement = if (original?.items?.any { it.personalizationKey() == itemKey } == true) {
        original
    } else {
        shelves.firstOrNull { shelf -> shelf.items.any { it.personalizationKey() == itemKey } }
    }
    // An empty original shelf is picked here and then yields null below, with no fallback to
    // another shelf.
    val shelf = replacement ?: original ?: shelves.firstOrNull { it.items.isNotEmpty() } ?: return null
    if (shelf.items.isEmpty()) return null
    // A shelf found by key holds the item, so indexOfFirst is never -1. Otherwise the old index is
    // clamped: 12 on a five-item shelf becomes 4, and -3 becomes 0. The anchor then takes the key
    // of the item now at that position.
    val resolvedIndex = if (replacement != null) {
        shelf.items.indexOfFirst { it.personalizationKey() == itemKey }
    } else {
        index.coerceIn(0, shelf.items.lastIndex)
    }
    return HomeShelfAnchor(shelf.id, shelf.items[resolvedIndex].personalizationKey(), resolvedIndex)
}

/**
 * Keeps the given connection's items, drops repeated keys (the first one wins), and keeps the
 * first eight in their original order.
 */
private fun List<PlaybackItem>.bounded(
    connectionId: String?,
): List<PlaybackItem> = asSequence()
    .filter { it.sourceConnectionId == connectionId }
    .distinctBy { it.personalizationKey() }
    .take(8)
    .toList()

internal fun buildHomeShelves(
    connectionId: String?,
    history: List<WatchHistoryItem>,
    progress: List<WatchProgress>,
    favorites: List<PlaybackItem>,
    library: List<PlaybackItem>,
): List<HomeShelf> {
    val continuing = progress.asSequence()
        .filter {
            val item = it.item
            // A position of 9_999 ms is excluded and one of 10_000 ms is kept.
            item.sourceConnectionId == connectionId && !item.isLive &&
                !it.completed && it.positionMs >= 10_000L
        }
        .sortedByDescending { it.lastWatchedAtMs }
        // Episodes of the same series collapse into a single entry.
        .distinctBy { it.item.seriesId?.let { series -> "series:${series}" } ?: it.item.personalizationKey() }
        .map { it.item }
        .take(8)
        .toList()

    val recent = history.sortedByDescending { it.watchedAtMs }.map { it.item }
    // This list order is the display order. Recently watched skips items already shown in Continue
    // watching.
    val candidates = listOf(
        HomeShelf("continue", "Continue watching", continuing),
        HomeShelf("channels", "Recent channels", recent.filter { it.isLive }.bounded(connectionId)),
        HomeShelf("favorites", "Favorites", favorites.bounded(connectionId)),
        HomeShelf(
            "recent",
            "Recently watched",
            recent.filter { !it.isLive && it.personalizationKey() !in continuing.map { item -> item.personalizationKey() }.toSet() }
                .bounded(connectionId),
        ),
        HomeShelf("library", "From your library", library.bounded(connectionId)),
    )
    return candidates.filter { it.items.isNotEmpty() }
}
