/*
 * Acts as a callback that runs recordPlayback with the store and the chosen item in a coroutine on
 * the given scope.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlaybackItemLauncher(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        scope.launch { recordPlayback(store, item) }
    }
}
