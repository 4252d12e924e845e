/*
 * Filters a category's playback items by the applied query, then sorts them by the current sort
 * mode and returns the result.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.filterAndSortCatalogItems(
    title: String,
    categoryItems: List<PlaybackItem>,
    appliedLanguageFilter: CatalogLanguageFilter,
    languageConfig: CatalogLanguageConfig,
    appliedFilterQuery: MutableState<String>,
    sortMode: MutableState<CatalogSortMode>
): List<PlaybackItem> {
    // Only the exact title "Movies" also applies the language filter and config. Every other title
    // is filtered by the query alone.
    val filteredItems = if (title == "Movies") {
        filterPlaybackItems(
            items = categoryItems,
            query = appliedFilterQuery.value,
            languageFilter = appliedLanguageFilter,
            config = languageConfig
        )
    } else {
        filterPlaybackItems(
            items = categoryItems,
            query = appliedFilterQuery.value
        )
    }
    // Sorting runs after filtering, so it only handles items that passed. Both state values are
    // read once per call.
    return sortPlaybackItems(filteredItems, sortMode.value)
}
