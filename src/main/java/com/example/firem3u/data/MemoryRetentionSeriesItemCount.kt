/*
 * Counts the series items kept in memory as the series catalog's total item count, through a
 * lambda that retainedSeriesItems calls.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SeriesCatalogState

internal val MEMORY_RETENTION_SERIES_ITEM_COUNT = { catalog: SeriesCatalogState -> catalog.items.size }

internal fun retainedSeriesItems(catalog: SeriesCatalogState): Int = MEMORY_RETENTION_SERIES_ITEM_COUNT(catalog)
