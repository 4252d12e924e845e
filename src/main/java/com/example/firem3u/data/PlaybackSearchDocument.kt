/*
 * Pairs a playback item with the precomputed text that search matching runs against.
 */
package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

/**
 * Null fields are dropped and an empty genre list is skipped, so title Heat plus year 1995 yields
 * Heat, a NUL character, then 1995 before searchKey.
 */
internal data class PlaybackSearchDocument(
    val item: PlaybackItem,
    val searchableText: String =
            listOfNotNull(
                item.title,
                item.id,
                item.categoryId,
                item.categoryName,
                item.url,
                item.genres.takeIf { it.isNotEmpty() }?.joinToString(" "),
                item.releaseYear?.toString(),
                item.language,
                item.plot,
            ).joinToString("\u0000").searchKey(),
)
