/*
 * Grouping key for watch progress: episodes of one series share their seriesId, and other items
 * fall back to personalizationKey.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.WatchProgress

internal object SeriesOrItemKey : (WatchProgress) -> String {

    override fun invoke(progress: WatchProgress): String {
        return progress.item.seriesId ?: progress.item.personalizationKey()
    }
}
