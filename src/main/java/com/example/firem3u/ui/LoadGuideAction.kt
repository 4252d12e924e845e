/*
 * Wraps the guide-loading call as a no-argument action: the constructor captures the selected
 * connection, coroutine scope, Compose state holders, running job handles and the repository, and
 * invoke hands all of them to loadGuide. The selected connection and favorite keys are fixed when
 * the action is built, so a new action is needed once they change. The State, MutableState and
 * MutableMap arguments are passed as references, so loadGuide reads and writes the caller's live
 * objects.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LoadGuideAction(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val navigationStates: State<List<NavigationState>>,
    private val guideSelectedGroupId: MutableState<String?>,
    private val guideLoadRequestedConnectionId: MutableState<String?>,
    private val guideReturnToLive: MutableState<Boolean>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: MutableState<String>,
    private val guidePreviewStartedKey: MutableState<String>,
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: MutableState<Job?>,
    private val liveCategoryJob: MutableState<Job?>,
    private val movieCategoryJob: MutableState<Job?>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val liveEpgLoadingIds: MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val repository: AppRepository,
    private val favoriteKeys: Set<String>,
    private val liveState: MutableState<CatalogState>,
    private val showRegionRestrictedChannels: State<Boolean>,
    private val guideGroups: MutableState<List<CableGuideGroup>>,
    private val epgGridState: MutableState<EpgGridState>,
) : () -> Unit {
    /**
     * Arguments go through positionally in constructor order, so adding or reordering a
     * constructor parameter needs a matching change here. showLoading is false on every call.
     */
    override fun invoke(): Unit = loadGuide(selectedConnection, scope, navigationStates, guideSelectedGroupId, guideLoadRequestedConnectionId, guideReturnToLive, playbackController, livePreviewStartedKey, guidePreviewStartedKey, guidePreviewItem, liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, screen, repository, favoriteKeys, liveState, showRegionRestrictedChannels, guideGroups, epgGridState, showLoading = false)
}
