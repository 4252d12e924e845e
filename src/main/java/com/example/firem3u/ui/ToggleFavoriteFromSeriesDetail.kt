/*
 * Turns a scope and a ConnectionStore into a (PlaybackItem) -> Unit value, so a screen can pass
 * favourite toggling around as an ordinary function.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteFromSeriesDetail(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem) -> Unit {
    /**
     * Same favorite toggle as the other lists, through the shared helper.
     */
    override fun invoke(item: PlaybackItem) {
        toggleFavorite(scope, store, item)
    }
}
