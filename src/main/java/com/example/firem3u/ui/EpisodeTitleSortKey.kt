/*
 * Sort key made from the item's title, trimmed and lowercased under US locale rules.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem
import java.util.Locale

internal object EpisodeTitleSortKey : (PlaybackItem) -> Comparable<*> {
    override fun invoke(item: PlaybackItem): Comparable<*> =
        item.title.trim().lowercase(Locale.US)
}
