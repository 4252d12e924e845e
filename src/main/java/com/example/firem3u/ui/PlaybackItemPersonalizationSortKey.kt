/*
 * Returns the same personalizationKey string typed as Comparable, so items can be sorted by it.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

private object PlaybackItemPersonalizationSortKey : (PlaybackItem) -> Comparable<*> {
    override fun invoke(item: PlaybackItem): Comparable<*> = item.personalizationKey()
}
