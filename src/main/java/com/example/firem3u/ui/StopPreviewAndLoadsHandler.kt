/*
 * Leaves the guide preview in three steps: it stops preview playback, hands all load jobs,
 * generation counters and loading markers to cancelPendingLoad, then picks the next screen. The
 * handler holds only references to state owned by its caller, so the caller sees every write made
 * here.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.Job

/**
 * playbackController may be null, and this class passes it to stopGuidePreview as it is.
 */
internal class StopPreviewAndLoadsHandler(
    private val guidePreviewItem: MutableState<PlaybackItem?>,
    private val playbackController: MediaController?,
    private val livePreviewStartedKey: MutableState<String>,
    private val guidePreviewStartedKey: MutableState<String>,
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
    private val guideReturnToLive: MutableState<Boolean>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        stopGuidePreview(guidePreviewItem, playbackController, livePreviewStartedKey, guidePreviewStartedKey)
        // This runs only after the preview has stopped, and the screen changes only after both
        // steps.
        cancelPendingLoad(liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error)
        // If guideReturnToLive is true, the screen goes back to Live; if it is false, the screen
        // goes to Home.
        screen.value = if (guideReturnToLive.value) Screen.Live else Screen.Home
    }
}
