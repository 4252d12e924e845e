/*
 * Holds the same guide-loading state as the per-category action but exposes it as a no-argument
 * function that calls loadGuide with allMode = true. The fixed group id is not taken from an
 * argument. Each call reads it from guideSelectedGroupId, so it follows whatever group was
 * selected most recently. Only selectedConnection and favoriteKeys are frozen when the action is
 * built; every holder is read when loadGuide runs.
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

/**
 * guideSelectedGroupId is listed first and used twice: it is passed through as a holder, and its
 * current value becomes fixedGroupId.
 */
internal class LoadGuideForConnectionAction(
    private val guideSelectedGroupId: MutableState<String?>,
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val navigationStates: State<List<NavigationState>>,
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
    private val epgGridState: MutableState<EpgGridState>
) : () -> Unit {
    /**
     * If no group has been selected, guideSelectedGroupId.value is null and loadGuide gets a null
     * fixedGroupId. Arguments are evaluated before loadGuide starts, so anything loadGuide later
     * writes to guideSelectedGroupId does not change the fixedGroupId of this call.
     */
    override fun invoke() {
        loadGuide(
            connection = selectedConnection,
            scope = scope,
            navigationStates = navigationStates,
            guideSelectedGroupId = guideSelectedGroupId,
            guideLoadRequestedConnectionId = guideLoadRequestedConnectionId,
            guideReturnToLive = guideReturnToLive,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            guidePreviewItem = guidePreviewItem,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loading,
            error = error,
            screen = screen,
            repository = repository,
            favoriteKeys = favoriteKeys,
            liveState = liveState,
            showRegionRestrictedChannels = showRegionRestrictedChannels,
            guideGroups = guideGroups,
            epgGridState = epgGridState,
            allMode = true,
            fixedGroupId = guideSelectedGroupId.value
        )
    }
}
