/*
 * Predicate accepting a playback item exactly when its isLive is true.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

internal object CableGuideLiveSelector : (PlaybackItem) -> Boolean {
    override fun invoke(item: PlaybackItem): Boolean = item.isLive
}
