/*
 * Function object that passes a playback item, along with its captured scope and store, to
 * toggleFavorite, so callers supply only the item.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        toggleFavorite(scope, store, item)
    }
}
