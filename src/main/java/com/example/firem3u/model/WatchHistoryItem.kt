/*
 * Serializable pairing of a playback item with its watch time and a position that defaults to
 * zero.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchHistoryItem(
    val item: PlaybackItem,
    val watchedAtMs: Long,
    val positionMs: Long = 0L,
)
