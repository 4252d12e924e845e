/*
 * Wraps loadSeriesCategory as a String callback: invoking it forwards the category id along with
 * the captured connection, scope, series state, job holder, loading id, repository, connection id
 * and error holders.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * selectedConnection is stored as a plain value rather than a State, so an instance keeps using
 * the connection it was created with, and a changed connection needs a new instance, while the
 * MutableState fields reflect their current values at call time.
 */
internal class SeriesCategorySelectAction(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val seriesState: MutableState<SeriesCatalogState>,
    private val seriesCategoryJob: MutableState<Job?>,
    private val seriesCategoryLoadingId: MutableState<String?>,
    private val repository: AppRepository,
    private val selectedConnectionId: MutableState<String?>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(categoryId: String) {
        loadSeriesCategory(
            selectedConnection = selectedConnection,
            scope = scope,
            seriesState = seriesState,
            seriesCategoryJob = seriesCategoryJob,
            seriesCategoryLoadingId = seriesCategoryLoadingId,
            repository = repository,
            selectedConnectionId = selectedConnectionId,
            error = error,
            categoryId = categoryId,
        )
    }
}
