/*
 * Builds a callback that stores the given show flag for region-restricted channels in a coroutine
 * launched on scope, returning before the write completes.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SetRegionRestrictedAction(
    scope: CoroutineScope,
    store: ConnectionStore,
): (Boolean) -> Unit = { show ->
    scope.launch {
        store.setShowRegionRestrictedChannels(show)
    }
}
