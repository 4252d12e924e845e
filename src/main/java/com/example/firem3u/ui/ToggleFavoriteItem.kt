/*
 * Binds toggleFavorite to a scope and store in the same way as ToggleFavoriteFromSearch, passing
 * each item on unchanged.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteItem(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        toggleFavorite(scope, store, item)
    }
}
