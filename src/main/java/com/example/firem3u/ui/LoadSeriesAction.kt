/*
 * Wraps loadSeries in a no-argument lambda that loads the series catalog, forwarding all twenty
 * captured arguments unchanged.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * seriesState uses SeriesCatalogState rather than CatalogState. The rest of the argument list
 * matches the movie action minus the two refresh states. selectedConnection and playbackController
 * are captured as values, so the lambda must be rebuilt when either changes. The state holders are
 * read through on each call. Call order mirrors the signature, with screen last.
 */
@JvmSynthetic
@Suppress("FunctionName", "LongParameterList")
internal fun LoadSeriesAction(
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    seriesState: MutableState<SeriesCatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    epgGridState: MutableState<EpgGridState>,
    playerGuideState: MutableState<EpgGridState>,
    screen: MutableState<Screen>,
): () -> Unit = {
    loadSeries(
        selectedConnection, repository, scope, livePreviewItem, playbackController,
        livePreviewStartedKey, guidePreviewStartedKey, seriesState, liveEpgJobs, searchJob,
        liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration,
        loading, error, epgGridState, playerGuideState, screen,
    )
}
