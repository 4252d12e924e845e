/*
 * Returns to the home screen after handing every preview, playback, search, category, EPG and
 * guide state holder to releaseCatalogsForHome. The action only forwards its captured references.
 * They are shared MutableState, map or controller objects, so changes made by
 * releaseCatalogsForHome reach the rest of the UI. Navigation is set last, after that call
 * returns, and the screen holder itself is never passed to it.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import androidx.compose.runtime.MutableIntState
import androidx.media3.session.MediaController

import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.PlaybackItem

import kotlinx.coroutines.Job

/**
 * playbackController is a nullable value fixed at construction, while the other fields are shared
 * holders that are read when the action runs.
 */
internal class ReleaseHomeAction(
    private val livePreviewItem: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: MutableState<String>,
    private val guidePreviewStartedKey: MutableState<String>,
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: MutableState<Job?>,
    private val searchGeneration: MutableIntState,
    private val liveCategoryJob: MutableState<Job?>,
    private val movieCategoryJob: MutableState<Job?>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val liveCategoryLoadingId: MutableState<String?>,
    private val movieCategoryLoadingId: MutableState<String?>,
    private val seriesCategoryLoadingId: MutableState<String?>,
    private val liveEpgLoadingIds: MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val epgGridState: MutableState<EpgGridState>,
    private val guideGroups: MutableState<List<CableGuideGroup>>,
    private val guideSelectedGroupId: MutableState<String?>,
    private val playerGuideState: MutableState<EpgGridState>,
    private val liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    private val liveEpgRequestedIds: MutableState<Set<String>>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        // Runs before navigation, so whatever releaseCatalogsForHome changes is already in place
        // when Home is shown. If the call throws, the screen state keeps its previous value.
        releaseCatalogsForHome(
            livePreviewItem = livePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            guidePreviewItem = guidePreviewItem,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            searchGeneration = searchGeneration,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveCategoryLoadingId = liveCategoryLoadingId,
            movieCategoryLoadingId = movieCategoryLoadingId,
            seriesCategoryLoadingId = seriesCategoryLoadingId,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loading,
            error = error,
            epgGridState = epgGridState,
            guideGroups = guideGroups,
            guideSelectedGroupId = guideSelectedGroupId,
            playerGuideState = playerGuideState,
            liveEpgByItemId = liveEpgByItemId,
            liveEpgRequestedIds = liveEpgRequestedIds
        )
        // Screen.Home is assigned with no condition, whatever state the release left behind.
        screen.value = Screen.Home
    }
}
