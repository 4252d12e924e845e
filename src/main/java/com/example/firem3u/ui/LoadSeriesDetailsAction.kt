/*
 * Turns loadSeriesDetails into a (SeriesItem) -> Unit callback. Construction fixes the connection,
 * scope, repository and every shared job, loading, error and screen holder. Each call adds only
 * the chosen series item, with Screen.Search as the last argument. Arguments are passed by
 * position, so their order must match loadSeriesDetails exactly. Holders of the same type that sit
 * next to each other, such as the four Job? states, would be swapped without any error if the
 * order changed.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LoadSeriesDetailsAction(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJobState: MutableState<Job?>,
    private val liveCategoryJobState: MutableState<Job?>,
    private val movieCategoryJobState: MutableState<Job?>,
    private val seriesCategoryJobState: MutableState<Job?>,
    private val liveEpgLoadingIdsState: MutableState<Set<String>>,
    private val loadGenerationState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val repository: AppRepository,
    private val screenState: MutableState<Screen>,
) : (SeriesItem) -> Unit {
    override fun invoke(item: SeriesItem) {
        // Screen.Search is a constant here and is the one trailing argument the caller cannot
        // vary.
        loadSeriesDetails(
            selectedConnection,
            scope,
            liveEpgJobs,
            searchJobState,
            liveCategoryJobState,
            movieCategoryJobState,
            seriesCategoryJobState,
            liveEpgLoadingIdsState,
            loadGenerationState,
            loadingState,
            errorState,
            repository,
            screenState,
            item,
            Screen.Search,
        )
    }
}
