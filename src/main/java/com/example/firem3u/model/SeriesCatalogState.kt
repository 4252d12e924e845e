/*
 * Holds a serializable snapshot of a series catalog; with no arguments it is empty but still
 * marked complete.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class SeriesCatalogState(
    val categories: List<Category> = emptyList(),
    val items: List<SeriesItem> = emptyList(),
    val loadedCategoryIds: Set<String> = emptySet(),
    val isComplete: Boolean = true
)
