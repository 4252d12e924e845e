/*
 * Loads one movie category while holding a permit from the shared semaphore. It rejects a response
 * when the provider appears to have ignored the requested category.
 */
package com.example.firem3u.data

import com.example.firem3u.model.Category
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class RecoveredMovieCategoryFetch(
    private val requests: Semaphore,
    private val repository: AppRepository,
    private val connection: IptvConnection,
    private val category: Category
) {
    /**
     * withPermit releases the permit whether the block returns or throws. error throws
     * IllegalStateException, which propagates to the caller.
     */
    suspend operator fun invoke(): List<PlaybackItem> = requests.withPermit {
        val movies = repository.xtreamApi.loadVodStreams(connection, category.id, false)
        if (movies.providerIgnoredCategory(category.id)) {
            error("The provider did not return the requested movie category")
        }
        movies
    }
}
