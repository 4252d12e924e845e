/*
 * Builds a retry handler for the series detail screen that can be used as a no-argument function.
 * Invoking it runs loadSeriesDetails again for the series and returnTo held in the captured
 * SeriesDetail. It passes along the connection, scope, shared jobs, generation counter, loading
 * flag, error and screen it was built with.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Unlike the back action, it receives no search generation or per-category loading ids, and a null
 * selectedConnection is forwarded as is.
 */
internal class SeriesDetailRetryAction(
    private val current: Screen,
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJob: MutableState<Job?>,
    private val liveCategoryJob: MutableState<Job?>,
    private val movieCategoryJob: MutableState<Job?>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val liveEpgLoadingIds: MutableState<Set<String>>,
    private val loadGeneration: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repository: AppRepository,
    private val screen: MutableState<Screen>
) : () -> Unit {
    /**
     * current is captured at construction, so a retry reloads that screen's series even if
     * screen.value has since changed.
     */
    override fun invoke() {
        // The cast throws ClassCastException unless current is a Screen.SeriesDetail. The
        // trailing true is passed through to the loader unchanged.
        loadSeriesDetails(selectedConnection, scope, liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, repository, screen, (current as Screen.SeriesDetail).details.series, current.returnTo, true)
    }
}
