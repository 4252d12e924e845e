package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

/**
 * A real season equal to Int.MAX_VALUE ties with missing ones.
 */
internal object EpisodeSeasonSortKey : (PlaybackItem) -> Comparable<*> {
    // Missing or negative season numbers sort last.
    override fun invoke(item: PlaybackItem): Comparable<*> =
        item.seasonNumber?.takeIf { it >= 0 } ?: Int.MAX_VALUE
}
