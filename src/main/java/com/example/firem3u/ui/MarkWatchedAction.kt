/*
 * Adapts ConnectionStore.markWatched to a (PlaybackItem, Boolean) -> Unit callback the UI can
 * hold. Each call starts its own coroutine on the scope given at construction, and nothing waits
 * for or reports the result.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkWatchedAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem, Boolean) -> Unit {
    override fun invoke(item: PlaybackItem, watched: Boolean) {
        // invoke returns before markWatched finishes, because the store write runs in a coroutine
        // on scope.
        scope.launch {
            store.markWatched(item, watched)
        }
    }
}
