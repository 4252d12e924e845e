/*
 * Wraps loadMovies in a no-argument lambda that loads the movie catalog, forwarding all twenty-two
 * captured arguments unchanged.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Unlike the live action, it also passes movieRefreshing, movieRefreshMessage and both EPG grid
 * states, and it takes livePreviewItem where that action takes guidePreviewItem.
 * selectedConnection and playbackController are fixed when the lambda is built, so it must be
 * rebuilt when either changes. The state holders are read when it runs. The call keeps the
 * signature's order, with screen last.
 */
@JvmSynthetic
@Suppress("FunctionName", "LongParameterList")
internal fun LoadMoviesAction(
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    movieState: MutableState<CatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    movieRefreshing: MutableState<Boolean>,
    movieRefreshMessage: MutableState<String?>,
    epgGridState: MutableState<EpgGridState>,
    playerGuideState: MutableState<EpgGridState>,
    screen: MutableState<Screen>,
): () -> Unit = {
    loadMovies(
        selectedConnection, repository, scope, livePreviewItem, playbackController,
        livePreviewStartedKey, guidePreviewStartedKey, movieState, liveEpgJobs, searchJob,
        liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration,
        loading, error, movieRefreshing, movieRefreshMessage, epgGridState, playerGuideState,
        screen,
    )
}
