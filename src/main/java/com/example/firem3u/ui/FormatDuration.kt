/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.example.firem3u.ui

/** A playback position as the player shows it: 12:05, or 1:02:03 from an hour up. */
internal fun formatDuration(ms: Long): String {
    // Negatives clamp to zero; 3723000 ms gives 3723 s, shown as 1:02:03.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
