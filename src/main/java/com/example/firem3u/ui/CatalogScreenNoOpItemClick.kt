/*
 * Singleton item callback that accepts any playback item and does nothing.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

internal object CatalogScreenNoOpItemClick : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) = Unit
}
