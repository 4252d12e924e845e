/*
 * Maps watch progress to the personalization key of the playback item it tracks.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WatchProgress

private object WatchProgressPersonalizationKey : (WatchProgress) -> String {
    override fun invoke(value: WatchProgress) = value.item.personalizationKey()
}
