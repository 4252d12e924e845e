/*
 * Starts loading the series catalog from a no-argument callback: invoke forwards the captured
 * connection, repository, scope, preview and playback state, series state, job holders, loading,
 * error, guide states and screen to loadSeries. Apart from selectedConnection, repository, scope
 * and playbackController, every parameter is a mutable holder or the mutable job map, so
 * loadSeries reads and writes live shared state rather than values copied at construction.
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
 * selectedConnection and playbackController are nullable and captured once, and a null in either
 * is passed through to loadSeries unchanged.
 */
internal class SeriesLoadAction(
    private val selectedConnection: IptvConnection?,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val livePreviewItem: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: MutableState<String>,
    private val guidePreviewStartedKey: MutableState<String>,
    private val seriesState: MutableState<SeriesCatalogState>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: MutableState<Job?>,
    private val liveCategoryJob: MutableState<Job?>,
    private val movieCategoryJob: MutableState<Job?>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val liveEpgLoadingIds: MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val epgGridState: MutableState<EpgGridState>,
    private val playerGuideState: MutableState<EpgGridState>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // The final argument is a literal true passed positionally after the named ones, which
        // compiles because each named argument before it sits in its declared parameter position.
        loadSeries(
            selectedConnection = selectedConnection,
            repository = repository,
            scope = scope,
            livePreviewItem = livePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            seriesState = seriesState,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loading,
            error = error,
            epgGridState = epgGridState,
            playerGuideState = playerGuideState,
            screen = screen,
            true,
        )
    }
}
