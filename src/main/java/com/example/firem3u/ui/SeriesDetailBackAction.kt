/*
 * Builds a back handler for the series detail screen that can be passed wherever a no-argument
 * function is expected. Invoking it hands the shared job map, job holders, loading ids, generation
 * counters, loading flag and error to cancelPendingLoad, then sets screen to the stored returnTo.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class SeriesDetailBackAction(
    private val current: Screen,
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
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        cancelPendingLoad(liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error)
        // current is fixed at construction, so the target comes from the screen this action was
        // built for, not from screen.value, and any other Screen type throws ClassCastException.
        screen.value = (current as Screen.SeriesDetail).returnTo
    }
}
