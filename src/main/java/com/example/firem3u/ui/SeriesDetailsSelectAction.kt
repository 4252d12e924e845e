/*
 * Turns a chosen SeriesItem into a call to loadSeriesDetails, passing the item with the captured
 * connection, scope, repository, screen and the job, loading, generation and error holders. The
 * job holders and the liveEpgJobs map are shared by reference, so loadSeriesDetails acts on the
 * same objects as any other code holding them.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * selectedConnection is fixed at construction, unlike the MutableState and MutableIntState fields,
 * whose current values are what loadSeriesDetails sees when invoke runs.
 */
internal class SeriesDetailsSelectAction(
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
    private val screen: MutableState<Screen>,
) : (SeriesItem) -> Unit {
    override fun invoke(item: SeriesItem) {
        loadSeriesDetails(
            selectedConnection = selectedConnection,
            scope = scope,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loading,
            error = error,
            repository = repository,
            screen = screen,
            item = item,
        )
    }
}
