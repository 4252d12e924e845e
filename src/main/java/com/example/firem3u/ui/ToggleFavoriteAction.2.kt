package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope

/**
 * Binds toggleFavorite to one scope and store so it can be passed as a (PlaybackItem) -> Unit
 * callback.
 */
private class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        toggleFavorite(scope, store, item)
    }
}
