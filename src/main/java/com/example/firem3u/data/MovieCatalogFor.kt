/*
 * Loads the movie catalog for one connection and stores a successful result in the in-memory
 * caches, and also on disk for Xtream. Demo connections get the built-in catalog and M3U
 * connections get an empty one. Both are stamped with the connection id through withSource. Xtream
 * items instead get the id and a category name set per item, and the catalog is compacted for
 * browsing. If an Xtream load fails without forceRefresh, a complete disk copy is used even when
 * it has expired.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import java.util.concurrent.CancellationException

suspend fun AppRepository.movieCatalogFor(
    requestedConnection: IptvConnection,
    forceRefresh: Boolean
): CatalogState {
    val result = runCatching {
        when (requestedConnection.type) {
            ConnectionType.DEMO -> DemoCatalog.movieCatalog()
            ConnectionType.XTREAM -> {
                val xtreamCategories: List<Category> = xtreamApi.loadVodCategories(requestedConnection)
                // Maps each category id to its Category; if ids repeat, the last one wins.
                val categoryNameById = xtreamCategories.associateBy { it.id }
                // Streams are fetched with recoverCategories = false, and category recovery is
                // then done by recoverMovieCategories on the full response.
                val response = xtreamApi.loadVodStreams(requestedConnection, recoverCategories = false)
                val itemsWithCategories: List<PlaybackItem> = recoverMovieCategories(
                    connection = requestedConnection,
                    categories = xtreamCategories,
                    fullResponse = response
                )
                // An item whose categoryId matches no category gets a null categoryName.
                CatalogState(
                    categories = xtreamCategories.withAll(),
                    items = itemsWithCategories.map { item ->
                        item.copy(
                            sourceConnectionId = requestedConnection.id,
                            categoryName = categoryNameById[item.categoryId]?.name
                        )
                    }
                )
            }
            // The empty M3U result still counts as a success, so it replaces any cached movie
            // catalog for this connection.
            ConnectionType.M3U -> CatalogState()
        }.let { loaded ->
            if (requestedConnection.type == ConnectionType.XTREAM) loaded else loaded.withSource(requestedConnection.id)
        }.let { loaded ->
            if (requestedConnection.type == ConnectionType.XTREAM) loaded.compactForMovieBrowsing() else loaded
        }
    }.onSuccess { catalog ->
        if (requestedConnection.type == ConnectionType.XTREAM) {
            // Only Xtream catalogs reach the disk cache, and that step is skipped when the disk
            // cache is null.
            catalogDiskCache?.writeMovies(requestedConnection, catalog)
        }
        movieCache[requestedConnection] = catalog
        movieBrowseCache[requestedConnection] = catalog
        // Dropping the search index means no index built from the previous catalog is used against
        // the new one.
        movieSearchIndexCache.remove(requestedConnection)
        staleMovieConnections -= requestedConnection
    }
    // On success this returns at once; getOrThrow cannot throw here because the exception is null.
    val error = result.exceptionOrNull() ?: return result.getOrThrow()
    // runCatching also catches cancellation, so it is rethrown here to let the coroutine cancel
    // rather than fall back to disk.
    if (error is CancellationException) throw error
    // On a failed Xtream load, fall back to a complete (possibly stale) disk copy.
    if (!forceRefresh && requestedConnection.type == ConnectionType.XTREAM) {
        // The fallback fills only movieCache, leaving movieBrowseCache, the stale set and the disk
        // untouched, and incomplete entries are ignored.
        catalogDiskCache?.readMoviesEntry(requestedConnection, allowExpired = true)
            ?.value
            ?.takeIf { it.isComplete }
            ?.let { cached ->
                return cached.compactForMovieBrowsing().also { compactCatalog ->
                    movieCache[requestedConnection] = compactCatalog
                }
            }
    }
    // The original error is rethrown when forceRefresh is set, when the type is not Xtream, or
    // when there is no complete disk entry.
    throw error
}
