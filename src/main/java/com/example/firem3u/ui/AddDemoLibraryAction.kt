/*
 * Adds two fixed connections, an M3U test playlist and a demo library, then selects the demo one.
 * The work runs in a coroutine launched on the given scope, so invoke returns without waiting for
 * the saves.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddDemoLibraryAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
    private val selectedConnectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Saves the live test playlist as well, then selects the demo library.
            val liveTest = IptvConnection("open-iptv-test", "Open IPTV Test", ConnectionType.M3U, url = "https://iptv-org.github.io/iptv/categories/general.m3u")
            val demo = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)
            // Both saves are made before the selection call, so the selected id is set only after
            // both connections have been handed to the store.
            store.saveConnection(liveTest)
            store.saveConnection(demo)
            selectedConnectionId.setSelectedConnectionId(demo.id)
        }
    }
}
