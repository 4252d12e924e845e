/*
 * Forwards a hide toggle for one item to the connection store; as a suspend function it must run
 * inside a coroutine.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.PlaybackItem

private suspend fun toggleHiddenItem(
    store: ConnectionStore,
    item: PlaybackItem
) {
    store.toggleHidden(item)
}
