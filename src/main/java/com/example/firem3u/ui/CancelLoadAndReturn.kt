/*
 * Bundles the Compose state holders and job registry needed to drop an in-progress load and leave
 * a secondary screen into one no-argument callback. Each call first runs cancelPendingLoad on the
 * job, generation, loading and error holders, then runs returnFromSecondary on the route list and
 * the current screen.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * The constructor stores references to the state holders, not copies, so the helper calls change
 * the same state the UI reads.
 */
internal class CancelLoadAndReturn(
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJobState: MutableState<Job?>,
    private val searchGenerationState: MutableIntState,
    private val liveCategoryJobState: MutableState<Job?>,
    private val movieCategoryJobState: MutableState<Job?>,
    private val seriesCategoryJobState: MutableState<Job?>,
    private val liveCategoryLoadingIdState: MutableState<String?>,
    private val movieCategoryLoadingIdState: MutableState<String?>,
    private val seriesCategoryLoadingIdState: MutableState<String?>,
    private val liveEpgLoadingIdsState: MutableState<Set<String>>,
    private val loadGenerationState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val secondaryRoutesState: MutableState<List<Screen>>,
    private val screenState: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        cancelPendingLoad(
            liveEpgJobs,
            searchJobState,
            searchGenerationState,
            liveCategoryJobState,
            movieCategoryJobState,
            seriesCategoryJobState,
            liveCategoryLoadingIdState,
            movieCategoryLoadingIdState,
            seriesCategoryLoadingIdState,
            liveEpgLoadingIdsState,
            loadGenerationState,
            loadingState,
            errorState,
        )
        // This runs second, only after cancelPendingLoad has returned.
        returnFromSecondary(secondaryRoutesState, screenState)
    }
}
