/*
 * Returns a callback that, for each PlaybackItem, launches a coroutine in scope calling
 * toggleHidden on the store.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun toggleHiddenAction(
    scope: CoroutineScope,
    connectionManager: ConnectionStore
): (PlaybackItem) -> Unit = {
    scope.launch {
        connectionManager.toggleHidden(it)
    }
}
