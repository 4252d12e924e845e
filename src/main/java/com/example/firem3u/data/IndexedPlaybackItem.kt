package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

/** Internal index entry: a [item] plus pre-computed lookup data. */
internal data class IndexedPlaybackItem(
    val item: PlaybackItem,
    val key: String,
    val year: Int?,
    val genres: Set<String>,
)
