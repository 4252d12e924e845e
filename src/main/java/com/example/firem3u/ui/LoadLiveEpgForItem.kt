/*
 * Adapts loadLiveEpg into a (PlaybackItem) -> Unit callback bound to one connection, scope and
 * repository. Each call passes the item along with the shared job map and the loading, requested
 * and per-item EPG holders, so calls for different items all read and write the same maps and
 * sets.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LoadLiveEpgForItem(
    private val selectedConnection: IptvConnection?,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val scope: CoroutineScope,
    private val liveEpgLoadingIdsState: MutableState<Set<String>>,
    private val liveEpgRequestedIdsState: MutableState<Set<String>>,
    private val liveEpgByItemIdState: MutableState<Map<String, EpgNowNext>>,
    private val repository: AppRepository,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        // There is no safe-call here, so loadLiveEpg is an extension on a nullable IptvConnection
        // and receives a null receiver unchanged.
        selectedConnection.loadLiveEpg(
            liveEpgJobs = liveEpgJobs,
            scope = scope,
            liveEpgLoadingIdsState = liveEpgLoadingIdsState,
            liveEpgRequestedIdsState = liveEpgRequestedIdsState,
            liveEpgByItemIdState = liveEpgByItemIdState,
            repository = repository,
            item = item,
        )
    }
}
