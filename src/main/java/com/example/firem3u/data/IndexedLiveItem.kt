package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

/** Internal index entry: a live [item], its personalization key and its padded search text (null for large lists). */
internal data class IndexedLiveItem(
    val item: PlaybackItem,
    val key: String,
    val searchableText: String?,
)
