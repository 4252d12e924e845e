package com.example.firem3u.data

import com.example.firem3u.model.CatalogState

/**
 * This is the same count as MEMORY_RETENTION_CATALOG_ITEM_COUNT, with zero for an empty catalog.
 */
internal val MEMORY_RETENTION_MOVIE_ITEM_COUNT = { catalog: CatalogState -> catalog.items.size }

internal fun retainedMovieItems(catalog: CatalogState): Int = MEMORY_RETENTION_MOVIE_ITEM_COUNT(catalog)
