/*
 * Wraps loadLive and its twenty arguments in a no-argument lambda that a screen can call to load
 * the live catalog.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * selectedConnection and playbackController are plain values captured when the lambda is built.
 * The MutableState holders, the job map and loadGeneration are read through when it runs. A caller
 * whose connection or controller changes must build a new lambda, or loadLive keeps getting the
 * old values. Arguments are forwarded in declaration order, so a new parameter has to be added to
 * both lists.
 */
@JvmSynthetic
@Suppress("FunctionName")
internal fun LoadLiveAction(
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    screen: MutableState<Screen>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    liveState: MutableState<CatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIds: MutableState<Set<String>>,
): () -> Unit = {
    loadLive(
        selectedConnection, repository, scope, screen, guidePreviewItem, playbackController,
        livePreviewStartedKey, guidePreviewStartedKey, liveState, liveEpgJobs, searchJob,
        liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration,
        loading, error, liveEpgByItemId, liveEpgRequestedIds,
    )
}
