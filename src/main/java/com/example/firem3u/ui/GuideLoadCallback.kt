/*
 * Adapts loadGuide into a callback that takes a playback item list, so a caller expecting that
 * shape can start a guide load for the selected connection. The returned lambda forwards every
 * captured state holder, job reference and the repository unchanged, and always adds
 * runPermissions = true. Plain values such as selectedConnection, playbackController and
 * favoriteKeys are fixed when the callback is built, so the caller must rebuild it when they
 * change. The State and MutableState holders are passed as holders, so loadGuide reads their
 * current values when it runs.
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
 * The list argument is discarded, so every call performs the same load whichever items triggered
 * it. The nullable selectedConnection and playbackController are passed on as they are, which
 * leaves any null handling to loadGuide. liveEpgJobs is a mutable map passed by reference, so
 * changes loadGuide makes to it are seen by the caller.
 */
internal fun GuideLoadCallback(
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    navigationStates: State<List<NavigationState>>,
    guideSelectedGroupId: MutableState<String?>,
    guideLoadRequestedConnectionId: MutableState<String?>,
    guideReturnToLive: MutableState<Boolean>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    screen: MutableState<Screen>,
    repository: AppRepository,
    favoriteKeys: Set<String>,
    liveState: MutableState<CatalogState>,
    showRegionRestrictedChannels: State<Boolean>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    epgGridState: MutableState<EpgGridState>,
): (List<PlaybackItem>) -> Unit = { _ ->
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
        runPermissions = true,
    )
}
