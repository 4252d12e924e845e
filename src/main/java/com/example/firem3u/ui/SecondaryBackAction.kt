/*
 * Bundles the loading jobs, loading ids, generation counters and route state that a back press
 * needs, so a secondary screen can receive a single () -> Unit. Each call first cancels pending
 * loads through cancelPendingLoad, then hands secondaryRoutes and screen to returnFromSecondary.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Back action for secondary routes. It needs no current screen and uses only the secondaryRoutes
 * state.
 */
internal class SecondaryBackAction(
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
    private val secondaryRoutes: MutableState<List<Screen>>,
    private val screen: MutableState<Screen>
) : () -> Unit {
    override fun invoke() {
        // The thirteen load-related holders are passed by position. Several share a type, such as
        // the three MutableState<Job?> jobs and the four MutableState<String?> values, so a
        // swapped order would still compile. The order must therefore match cancelPendingLoad's
        // parameter list exactly.
        cancelPendingLoad(liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error)
        // Runs after the cancel, so leaving the secondary route is the last step of this action.
        returnFromSecondary(secondaryRoutes, screen)
    }
}
