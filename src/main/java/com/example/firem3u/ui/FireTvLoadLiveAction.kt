/*
 * Bundles the live-catalog states, job holders and services given at construction into a
 * no-argument callback that runs loadLive with preservePreview set to true. Callers can pass it
 * around as a plain () -> Unit, without knowing the many parameters loadLive needs.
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
 * selectedConnection and playbackController are fixed values captured at construction, so an
 * instance keeps using the connection and controller it was built with. The MutableState holders
 * and the liveEpgJobs map are shared references, so any change loadLive makes through them is seen
 * by every other holder of the same objects.
 */
internal class FireTvLoadLiveAction(
    private val selectedConnection: IptvConnection?,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val screenState: MutableState<Screen>,
    private val guidePreviewItemState: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKeyState: MutableState<String>,
    private val guidePreviewStartedKeyState: MutableState<String>,
    private val liveState: MutableState<CatalogState>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJobState: MutableState<Job?>,
    private val liveCategoryJobState: MutableState<Job?>,
    private val movieCategoryJobState: MutableState<Job?>,
    private val seriesCategoryJobState: MutableState<Job?>,
    private val liveEpgLoadingIdsState: MutableState<Set<String>>,
    private val loadGenerationState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val liveEpgByItemIdState: MutableState<Map<String, EpgNowNext>>,
    private val liveEpgRequestedIdsState: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Every argument is forwarded unchanged under its own name. preservePreview is the only value
     * this class adds, and it is always true.
     */
    override fun invoke() {
        loadLive(
            selectedConnection = selectedConnection,
            repository = repository,
            scope = scope,
            screenState = screenState,
            guidePreviewItemState = guidePreviewItemState,
            playbackController = playbackController,
            livePreviewStartedKeyState = livePreviewStartedKeyState,
            guidePreviewStartedKeyState = guidePreviewStartedKeyState,
            liveState = liveState,
            liveEpgJobs = liveEpgJobs,
            searchJobState = searchJobState,
            liveCategoryJobState = liveCategoryJobState,
            movieCategoryJobState = movieCategoryJobState,
            seriesCategoryJobState = seriesCategoryJobState,
            liveEpgLoadingIdsState = liveEpgLoadingIdsState,
            loadGenerationState = loadGenerationState,
            loadingState = loadingState,
            errorState = errorState,
            liveEpgByItemIdState = liveEpgByItemIdState,
            liveEpgRequestedIdsState = liveEpgRequestedIdsState,
            preservePreview = true,
        )
    }
}
