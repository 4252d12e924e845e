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
    private val livePreviewItem: androidx.compose.runtime.MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: androidx.compose.runtime.MutableState<String>,
    private val guidePreviewStartedKey: androidx.compose.runtime.MutableState<String>,
    private val movieState: androidx.compose.runtime.MutableState<CatalogState>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: androidx.compose.runtime.MutableState<Job?>,
    private val liveCategoryJob: androidx.compose.runtime.MutableState<Job?>,
    private val movieCategoryJob: androidx.compose.runtime.MutableState<Job?>,
    private val seriesCategoryJob: androidx.compose.runtime.MutableState<Job?>,
    private val liveEpgLoadingIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val movieRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val movieRefreshMessage: MutableState<String?>,
    private val epgGridState: androidx.compose.runtime.MutableState<EpgGridState>,
    private val playerGuideState: androidx.compose.runtime.MutableState<EpgGridState>,
    private val screen: androidx.compose.runtime.MutableState<Screen>
) : () -> Unit {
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
