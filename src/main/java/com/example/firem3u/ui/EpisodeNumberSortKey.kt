package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

/**
 * Episode zero stays valid; only null and negatives map to Int.MAX_VALUE.
 */
internal object EpisodeNumberSortKey : (PlaybackItem) -> Comparable<*> {
    // Missing or negative episode numbers sort last.
    override fun invoke(item: PlaybackItem): Comparable<*> =
        item.episodeNumber?.takeIf { it >= 0 } ?: Int.MAX_VALUE
}
