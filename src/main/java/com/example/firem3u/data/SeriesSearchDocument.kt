/*
 * Pairs a series item with one search string: its non-null fields, with empty genres skipped,
 * joined by a NUL character and then passed through searchKey.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SeriesItem

internal data class SeriesSearchDocument(
    val item: SeriesItem,
    val searchableText: String =
        listOfNotNull(item.title, item.id, item.categoryId, item.categoryName, item.genres.takeIf { it.isNotEmpty() }?.joinToString(" "), item.releaseYear?.toString(), item.language, item.plot).joinToString("\u0000").searchKey(),
)
