/*
 * Position, duration and buffered milliseconds plus seekability; all default to zero or false.
 */
package com.example.firem3u.ui

internal data class PlayerTimelineSnapshot(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedMs: Long = 0L,
    val isSeekable: Boolean = false,
)
