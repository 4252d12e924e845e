/*
 * Selector that pulls the playback item out of each watch history entry.
 */
package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem

private object RecentHistoryItemSelector : (WatchHistoryItem) -> PlaybackItem {
    override fun invoke(entry: WatchHistoryItem) = entry.item
}
