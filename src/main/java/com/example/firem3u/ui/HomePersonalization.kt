/*
 * Immutable holder for watch progress keyed by string and a recently watched list, both empty by
 * default.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchProgress

internal data class HomePersonalization(
    val progressByKey: Map<String, WatchProgress> = emptyMap(),
    val recentlyWatched: List<PlaybackItem> = emptyList(),
)
