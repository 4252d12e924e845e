/*
 * Maps watch progress to its item's series id, null when the item has none.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargeSeriesSeriesIdKey : (WatchProgress) -> String? {
    override fun invoke(entry: WatchProgress) = entry.item.seriesId
}
