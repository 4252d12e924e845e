/*
 * Counts the live items kept in memory as the catalog's total item count, through a lambda that
 * retainedLiveItems calls.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState

internal val MEMORY_RETENTION_CATALOG_ITEM_COUNT = { catalog: CatalogState -> catalog.items.size }

internal fun retainedLiveItems(catalog: CatalogState): Int = MEMORY_RETENTION_CATALOG_ITEM_COUNT(catalog)
