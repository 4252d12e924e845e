/*
 * Builds the callback that runs when a connection is picked, given that connection's id. The
 * callback passes the preview, search, category, EPG, loading and guide states to
 * releaseCatalogsForHome. It then stores the id in selectedConnectionId and launches
 * connectionSelectionBlock for the store and id on the given scope. The callback returns once that
 * coroutine is launched, without waiting for it.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Keep the steps in this order. releaseCatalogsForHome runs synchronously first, so anything it
 * resets is reset before the new id is visible and before the launched block can start. Nothing
 * compares the id with the current selection, so picking the same connection again still goes
 * through the full release and a new launch.
 */
@JvmSynthetic
@Suppress("FunctionName")
internal fun ConnectionSelectedHandler(
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    searchGeneration: MutableIntState,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveCategoryLoadingId: MutableState<String?>,
    movieCategoryLoadingId: MutableState<String?>,
    seriesCategoryLoadingId: MutableState<String?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    epgGridState: MutableState<EpgGridState>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    guideSelectedGroupId: MutableState<String?>,
    playerGuideState: MutableState<EpgGridState>,
    liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIds: MutableState<Set<String>>,
    selectedConnectionId: MutableState<String?>,
    store: ConnectionStore,
): (String) -> Unit = {
    releaseCatalogsForHome(
        livePreviewItem, playbackController, livePreviewStartedKey, guidePreviewStartedKey,
        guidePreviewItem, liveEpgJobs, searchJob, searchGeneration, liveCategoryJob,
        movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId,
        seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error,
        epgGridState, guideGroups, guideSelectedGroupId, playerGuideState, liveEpgByItemId,
        liveEpgRequestedIds,
    )
    selectedConnectionId.value = it
    scope.launch(block = connectionSelectionBlock(store, it))
}
