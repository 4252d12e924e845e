/*
 * Starts a forced reload of the movie catalog when the user asks for a refresh, guarded by the
 * movieRefreshing flag. The action holds every state holder and job reference that loadMovies
 * takes: preview, playback, search, category and EPG jobs, loading and error flags, guide grids
 * and screen. It passes them through unchanged with refresh set to true. The guard reads the same
 * movieRefreshing holder that is handed to loadMovies, so a request made while that flag is true
 * does nothing.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import androidx.compose.runtime.MutableIntState
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Jobs and state holders are shared references, so anything loadMovies writes to them is seen by
 * the rest of the UI. The connection and the playback controller are fixed when the action is
 * built.
 */
internal class MovieRefreshAction(
    private val movieRefreshing: MutableState<Boolean>,
    private val selectedConnection: IptvConnection?,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val livePreviewItem: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: MutableState<String>,
    private val guidePreviewStartedKey: MutableState<String>,
    private val movieState: MutableState<CatalogState>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: MutableState<Job?>,
    private val liveCategoryJob: MutableState<Job?>,
    private val movieCategoryJob: MutableState<Job?>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val liveEpgLoadingIds: MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val movieRefreshMessage: MutableState<String?>,
    private val epgGridState: MutableState<EpgGridState>,
    private val playerGuideState: MutableState<EpgGridState>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        // A second refresh request while movieRefreshing is true is dropped, not queued, so this
        // action never starts a parallel movie load.
        if (!movieRefreshing.value) {
            // refresh = true is the only argument not taken from a field; every other argument is
            // a captured field passed unchanged.
            loadMovies(
                connection = selectedConnection,
                repository = repository,
                scope = scope,
                livePreviewItem = livePreviewItem,
                playbackController = playbackController,
                livePreviewStartedKey = livePreviewStartedKey,
                guidePreviewStartedKey = guidePreviewStartedKey,
                movieState = movieState,
                liveEpgJobs = liveEpgJobs,
                searchJob = searchJob,
                liveCategoryJob = liveCategoryJob,
                movieCategoryJob = movieCategoryJob,
                seriesCategoryJob = seriesCategoryJob,
                liveEpgLoadingIds = liveEpgLoadingIds,
                loadGeneration = loadGeneration,
                loading = loading,
                error = error,
                movieRefreshing = movieRefreshing,
                movieRefreshMessage = movieRefreshMessage,
                epgGridStateState = epgGridState,
                playerGuideStateState = playerGuideState,
                screen = screen,
                refresh = true
            )
        }
    }
}
