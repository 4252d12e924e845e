/*
 * Turns loadPlayerGuide into a callback taking only a force-refresh flag. The connection, scope,
 * connection list, repository, live catalog, region-restriction setting and the guide's loading,
 * error, generation and state holders are captured at construction. Each call reads the playing
 * item from the captured Player screen, so the guide is loaded for the channel current when this
 * object was created.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.CoroutineScope

internal class PlayerGuideRefresher(
    private val current: Screen,
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val connections: State<List<IptvConnection>>,
    private val playerGuideLoadGeneration: MutableIntState,
    private val playerGuideLoading: MutableState<Boolean>,
    private val playerGuideError: MutableState<String?>,
    private val repository: AppRepository,
    private val liveState: MutableState<CatalogState>,
    private val showRegionRestrictedChannels: State<Boolean>,
    private val playerGuideState: MutableState<EpgGridState>,
) : (Boolean) -> Unit {

    override fun invoke(forceRefresh: Boolean) {
        // current must be a Screen.Player or the cast throws; forceRefresh is passed on unchanged,
        // so the caller decides when a refresh is forced.
        loadPlayerGuide(
            selectedConnection = selectedConnection,
            scope = scope,
            connections = connections,
            playerGuideLoadGeneration = playerGuideLoadGeneration,
            playerGuideLoading = playerGuideLoading,
            playerGuideError = playerGuideError,
            repository = repository,
            liveState = liveState,
            showRegionRestrictedChannels = showRegionRestrictedChannels,
            playerGuideState = playerGuideState,
            item = (current as Screen.Player).item,
            forceRefresh = forceRefresh,
        )
    }
}
