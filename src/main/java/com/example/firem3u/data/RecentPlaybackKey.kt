/*
 * Key function mapping a playback item to its personalization key.
 */
package com.example.firem3u.data

import com.example.firem3u.model.PlaybackItem

private object RecentPlaybackKey : (PlaybackItem) -> String {
    override fun invoke(item: PlaybackItem) = item.personalizationKey()
}
