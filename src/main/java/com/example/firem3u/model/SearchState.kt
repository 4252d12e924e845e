/*
 * Serializable snapshot of a search: the submitted query, playback and series results, and which
 * catalogs are pending or failed with a message.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchState(
    val submittedQuery: String? = null,
    val playbackItems: List<PlaybackItem> = emptyList(),
    val seriesItems: List<SeriesItem> = emptyList(),
    val pendingCatalogs: Set<SearchCatalog> = emptySet(),
    val failedCatalogs: Map<SearchCatalog, String> = emptyMap(),
) {
    /**
     * Only a null query counts as not searched; an empty string still counts as a search.
     */
    val hasSearched: Boolean
        get() = submittedQuery != null

    /**
     * False whenever no catalog is pending, both before any search and after all catalogs finish.
     */
    val isSearching: Boolean
        get() = pendingCatalogs.isNotEmpty()
}
