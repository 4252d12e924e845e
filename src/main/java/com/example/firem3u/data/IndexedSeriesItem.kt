/*
 * Pairs a series item with its lookup key, optional year and genres.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SeriesItem

internal data class IndexedSeriesItem(
    val item: SeriesItem,
    val key: String,
    val year: Int?,
    val genres: Set<String>,
)
