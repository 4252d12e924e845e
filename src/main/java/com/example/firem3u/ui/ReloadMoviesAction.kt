/*
 * Packages every state holder, job map and dependency that loadMovies needs into one callable
 * object, so a screen can pass a plain () -> Unit as its reload handler. Each field is stored as
 * given and forwarded unchanged. The MutableState and map fields are the caller's own objects, so
 * whatever loadMovies writes lands in the caller's state. The two guide states are passed under
 * loadMovies' epgGridStateState and playerGuideStateState names.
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
 * Movie load action taking the same inputs as MovieRefreshAction. selectedConnection is read at
 * construction, not at call time, so a connection change requires building a new instance.
 */
internal class ReloadMoviesAction(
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
    private val movieRefreshing: MutableState<Boolean>,
    private val movieRefreshMessage: MutableState<String?>,
    private val epgGridState: MutableState<EpgGridState>,
    private val playerGuideState: MutableState<EpgGridState>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    /**
     * All twenty-two held values go through by name, so reordering loadMovies' parameters cannot
     * misroute them, even though several share the type MutableState<Job?>. The only value not
     * taken from a field is refresh = true. selectedConnection and playbackController may be null,
     * and loadMovies decides what null means.
     */
    override fun invoke() {
        // Nothing checks movieRefreshing first, so every call reaches loadMovies, always with
        // refresh = true.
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
