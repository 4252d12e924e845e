package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchProgress(
    val item: PlaybackItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
    val playCount: Int = 0,
    val firstWatchedAtMs: Long = 0L,
    val lastWatchedAtMs: Long = 0L,
)
