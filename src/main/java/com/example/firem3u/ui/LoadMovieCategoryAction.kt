/*
 * Wraps a movie-category load as a callable that takes a category id, so the UI can hold one
 * object instead of many state holders. Each call forwards the captured connection, scope, state
 * holders and repository to loadMovieCategory.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * selectedConnection is a plain value fixed when the action is built, so a new instance is needed
 * to follow a change of connection; the MutableState holders are shared references that
 * loadMovieCategory reads when it is called.
 */
internal class LoadMovieCategoryAction(
    private val selectedConnection: IptvConnection?,
    private val scope: CoroutineScope,
    private val movieState: MutableState<CatalogState>,
    private val movieCategoryJob: MutableState<Job?>,
    private val movieCategoryLoadingId: MutableState<String?>,
    private val repository: AppRepository,
    private val selectedConnectionId: MutableState<String?>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(categoryId: String) {
        loadMovieCategory(
            connection = selectedConnection,
            scope = scope,
            movieState = movieState,
            movieCategoryJob = movieCategoryJob,
            movieCategoryLoadingId = movieCategoryLoadingId,
            repository = repository,
            selectedConnectionId = selectedConnectionId,
            error = error,
            categoryId = categoryId
        )
    }
}
