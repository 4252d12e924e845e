package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargePlaybackPersonalizationKey3 : (WatchProgress) -> String {
    /**
     * Gives the same key as LargePlaybackPersonalizationKey for any entry.
     */
    override fun invoke(item: WatchProgress) = item.item.personalizationKey()
}
