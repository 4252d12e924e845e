/*
 * Builds a callback that clears stored watch history in a coroutine launched on the given scope,
 * returning before the clear finishes.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ClearWatchHistoryAction(
    scope: CoroutineScope,
    store: ConnectionStore,
): () -> Unit = {
    scope.launch {
        store.clearWatchHistory()
    }
}
