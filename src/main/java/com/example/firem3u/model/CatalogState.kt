/*
 * Serializable catalog snapshot whose defaults give an empty state already flagged complete, with
 * no categories loaded.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogState(
    val categories: List<Category> = emptyList(),
    val items: List<PlaybackItem> = emptyList(),
    val loadedCategoryIds: Set<String> = emptySet(),
    val isComplete: Boolean = true,
)
