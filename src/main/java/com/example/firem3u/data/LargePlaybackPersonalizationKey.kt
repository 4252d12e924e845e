/*
 * Maps watch progress to the personalization key of its underlying playback item.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object LargePlaybackPersonalizationKey : (WatchProgress) -> String {
    override fun invoke(item: WatchProgress) = item.item.personalizationKey()
}
