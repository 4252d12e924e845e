/*
 * Combines two steps into one no-argument callback: it empties the secondary route list, then
 * calls loadMovies with the connection, repository, scope, preview and playback handles and the
 * shared job, loading, error, refresh, guide and screen holders. Everything is captured at
 * construction, so each call reuses the same connection and controller references even if the
 * caller's values change later. A new instance is needed to pick up a different connection. The
 * route list itself is not passed to loadMovies.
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
 * selectedConnection and playbackController are nullable and are passed on without a check, so
 * loadMovies decides how a null is handled.
 */
internal class ClearSecondaryAndLoadMovies(
    private val secondaryRoutesState: MutableState<List<Screen>>,
    private val selectedConnection: IptvConnection?,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val livePreviewItemState: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKeyState: MutableState<String>,
    private val guidePreviewStartedKeyState: MutableState<String>,
    private val movieState: MutableState<CatalogState>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJobState: MutableState<Job?>,
    private val liveCategoryJobState: MutableState<Job?>,
    private val movieCategoryJobState: MutableState<Job?>,
    private val seriesCategoryJobState: MutableState<Job?>,
    private val liveEpgLoadingIdsState: MutableState<Set<String>>,
    private val loadGenerationState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val movieRefreshingState: MutableState<Boolean>,
    private val movieRefreshMessageState: MutableState<String?>,
    private val epgGridState: MutableState<EpgGridState>,
    private val playerGuideState: MutableState<EpgGridState>,
    private val screenState: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // The list is cleared before loadMovies runs, so it is already empty when loading starts.
        // The clearing is not undone if loadMovies throws.
        secondaryRoutesState.setSecondaryRoutes(emptyList())
        loadMovies(
            selectedConnection,
            repository,
            scope,
            livePreviewItemState,
            playbackController,
            livePreviewStartedKeyState,
            guidePreviewStartedKeyState,
            movieState,
            liveEpgJobs,
            searchJobState,
            liveCategoryJobState,
            movieCategoryJobState,
            seriesCategoryJobState,
            liveEpgLoadingIdsState,
            loadGenerationState,
            loadingState,
            errorState,
            movieRefreshingState,
            movieRefreshMessageState,
            epgGridState,
            playerGuideState,
            screenState,
        )
    }
}
