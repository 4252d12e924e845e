package com.example.firem3u.data

import android.content.Context
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file holds the movie category loading path and the series browsing wrapper.
// Members used here but declared elsewhere in the class:
//   suspend fun movieCatalog(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState
//   suspend fun movieCatalogForBrowsing(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState
//   suspend fun seriesCatalog(connection: IptvConnection, forceRefresh: Boolean): SeriesCatalogState
class AppRepository(
    context: Context,
    private val xtreamApi: XtreamApi,
) {
    /**
     * Null when construction throws; disk writes are then skipped.
     */
    private val catalogDiskCache: CatalogDiskCache? = runCatching {
        CatalogDiskCache(context.applicationContext)
    }.getOrNull()
    internal val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    suspend fun movieCatalogCategory(
        connection: IptvConnection,
        categoryId: String,
    ): CatalogState {
        if (categoryId == ALL_CATEGORY_ID) return movieCatalog(connection)

        val current = movieCatalogForBrowsing(connection)
        // Fast path without the lock.
        if (current.isComplete || categoryId in current.loadedCategoryIds) return current

        // One mutex per connection, so category loads for the same connection run one at a time.
        val mutex = lockFor(movieBrowseLocks, connection)
        return mutex.withLock {
            val latest = movieBrowseCache[connection] ?: current
            // Re-checked under the lock because another caller may have loaded this category while
            // this one waited, which avoids a duplicate network load.
            if (latest.isComplete || categoryId in latest.loadedCategoryIds) return@withLock latest
            runCatching {
                val categoriesById = latest.categories.associateBy { it.id }
                val loaded = xtreamApi.loadVodStreams(
                    connection = connection,
                    categoryId = categoryId,
                ).map { movie ->
                    val category = categoriesById[movie.categoryId]
                    movie.copy(
                        connectionId = connection.id,
                        categoryName = category?.name,
                    )
                }
                latest.mergeCategory(categoryId, loaded)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                movieCatalog(connection)
            }.also { next ->
                movieBrowseCache[connection] = next
                // Only complete catalogs go to disk; partial category merges stay in memory.
                if (next.isComplete) catalogDiskCache?.writeMovies(connection, next)
            }
        }
    }

    suspend fun seriesCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false,
    ): SeriesCatalogState = seriesCatalog(connection, forceRefresh)

    companion object
}
