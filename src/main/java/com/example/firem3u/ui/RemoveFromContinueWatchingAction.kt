/*
 * Wraps ConnectionStore's continue-watching removal as an item callback, running each removal in
 * its own coroutine on the given scope.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveFromContinueWatchingAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        // invoke returns right away, because the removal runs later in a coroutine on scope.
        scope.launch {
            // If scope is already cancelled, launch does not run this body and nothing is removed.
            store.removeFromContinueWatching(item)
        }
    }
}
