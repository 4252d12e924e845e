/*
 * Saves the fixed M3U test playlist connection and then selects it, inside a coroutine launched on
 * the given scope so invoke returns at once.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddOpenIptvTestAction(
    private val scope: CoroutineScope,
    private val store: ConnectionStore,
    private val selectedConnectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The id and URL match the live test entry in AddDemoLibraryAction, so both actions
            // name the same connection id.
            val connection = IptvConnection("open-iptv-test", "Open IPTV Test", ConnectionType.M3U, url = "https://iptv-org.github.io/iptv/categories/general.m3u")
            store.saveConnection(connection)
            selectedConnectionId.setSelectedConnectionId(connection.id)
        }
    }
}
