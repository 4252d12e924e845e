/*
 * Maps a playback item to its personalization key by delegating to the personalizationKey
 * extension.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

internal object CableGuidePersonalizationKey : (PlaybackItem) -> String {
    override fun invoke(item: PlaybackItem): String = item.personalizationKey()
}
