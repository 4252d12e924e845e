/*
 * Turns loadLiveCategory into a one-argument callback: the connection, scope, repository and state
 * holders are captured once, and each call supplies only the category id. The MutableState
 * arguments are shared holders, so the routine receives the same live catalog, job, loading-id and
 * error state the screen observes.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * selectedConnection is a plain captured value, so a connection chosen after construction is not
 * seen unless a new loader is built.
 */
internal class LiveCategoryLoader(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val liveState: MutableState<CatalogState>,
    private val liveCategoryJob: MutableState<Job?>,
    private val liveCategoryLoadingId: MutableState<String?>,
    private val repository: AppRepository,
    private val selectedConnectionId: MutableState<String?>,
    private val error: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(categoryId: String) {
        loadLiveCategory(
            selectedConnection = selectedConnection,
            scope = scope,
            liveState = liveState,
            liveCategoryJob = liveCategoryJob,
            liveCategoryLoadingId = liveCategoryLoadingId,
            repository = repository,
            selectedConnectionId = selectedConnectionId,
            error = error,
            categoryId = categoryId,
        )
    }
}
