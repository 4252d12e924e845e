/*
 * Turns a coroutine scope and a ConnectionStore into a (PlaybackItem) -> Unit value, so a list can
 * take favourite toggling as a plain callback.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteFromLive(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem) -> Unit {
    /**
     * Favorite toggling goes through the shared helper, launched on the given scope.
     */
    override fun invoke(item: PlaybackItem) {
        toggleFavorite(scope, store, item)
    }
}
