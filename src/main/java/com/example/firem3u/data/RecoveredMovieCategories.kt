/*
 * Loads each missing movie category concurrently and merges the results into one flat list of
 * playback items. Results keep the order of missingCategories, and an empty list yields an empty
 * result.
 */
package com.example.firem3u.data

import com.example.firem3u.model.Category
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

private class RecoveredMovieCategories(
    private val missingCategories: List<Category>,
    private val requests: Semaphore,
    private val repository: AppRepository,
    private val connection: IptvConnection
) {
    /**
     * Every fetch starts at once, but the shared semaphore caps how many requests run together. If
     * any fetch throws, coroutineScope cancels the remaining fetches and rethrows.
     */
    suspend operator fun invoke(): List<PlaybackItem> = coroutineScope {
        missingCategories.map { category ->
            async {
                RecoveredMovieCategoryFetch(requests, repository, connection, category).invoke()
            }
        }.awaitAll().flatten()
    }
}
