package com.example.firem3u.data

import android.content.Context
import com.example.firem3u.BuildConfig
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppRepository(
    context: Context,
    private val xtreamApi: XtreamApi = XtreamApi(),
    private val m3uPlaylistLoader: M3uPlaylistLoader = M3uPlaylistLoader(),
) {
    private val appContext = context.applicationContext
    /**
     * Debug builds have no disk cache, so every catalogDiskCache call is skipped and the cached
     * readers return null.
     */
    private val catalogDiskCache = if (BuildConfig.DEBUG) null else CatalogDiskCache(appContext)
    private val liveCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val staleLiveConnections = Collections.newSetFromMap(ConcurrentHashMap<IptvConnection, Boolean>())
    private val staleMovieConnections = Collections.newSetFromMap(ConcurrentHashMap<IptvConnection, Boolean>())
    /**
     * Each connection has its own mutex, so loads for different connections don't block each
     * other.
     */
    private val seriesBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    /** Get a series catalog with one specific category loaded under one connection lock. */
    suspend fun seriesCatalogCategory(
        connection: IptvConnection,
        categoryId: String,
    ): SeriesCatalogState {
        if (categoryId == ALL_CATEGORY_ID) return seriesCatalog(connection)

        var current = seriesCatalogForBrowsing(connection)
        // This fast path runs without the lock. The check is repeated inside the lock.
        if (current.isComplete || current.loadedCategoryIds.contains(categoryId)) {
            return current
        }

        // Re-read the cache under the lock, because another caller may have loaded this category
        // while this one waited; the loop stops a duplicate network load.
        return lockFor(seriesBrowseLocks, connection).withLock {
            current = seriesBrowseCache[connection] ?: current
            if (current.isComplete || current.loadedCategoryIds.contains(categoryId)) {
                return@withLock current
            }

            val safeState = current
            val refreshed = runCatching {
                // Items whose category id is not in the current categories get a null
                // categoryName.
                val namedCategories = current.categories.associateBy { it.id }
                val series = xtreamApi.loadSeriesStreams(
                    connection = connection,
                    categoryId = categoryId,
                ).map { item ->
                    item.copy(
                        connectionId = connection.id,
                        categoryName = namedCategories[item.categoryId]?.name,
                    )
                }
                mergeCategory(
                    current = safeState,
                    categoryId = categoryId,
                    categoryItems = series,
                )
            }.getOrElse { error ->
                // Fall back to the full series catalog when the category cannot be loaded.
                if (error is CancellationException) throw error
                seriesCatalog(connection)
            }

            seriesBrowseCache[connection] = refreshed
            // Only complete catalogs reach disk. Partial per-category merges stay in memory.
            if (refreshed.isComplete) catalogDiskCache?.writeSeries(connection, refreshed)
            refreshed
        }
    }

    private suspend fun cachedLiveCatalog(connection: IptvConnection): CatalogState? {
        val entry = catalogDiskCache?.readEntry(connection, live = true) ?: return null
        liveBrowseCache[connection] = entry.value
        // The browse cache accepts partial catalogs, but the full cache only takes complete ones.
        if (entry.value.isComplete) liveCache[connection] = entry.value
        // An expired entry is still returned and served. The connection is only marked stale and a
        // background refresh is scheduled.
        if (entry.isExpired) {
            staleLiveConnections += connection
            scheduleLiveRefresh(connection)
        }
        return entry.value
    }

    private suspend fun cachedMovieCatalog(connection: IptvConnection): CatalogState? {
        val entry = catalogDiskCache?.readMoviesEntry(connection, true) ?: return null
        // Both movie caches hold the compacted form, never the raw disk entry.
        val browseCatalog = entry.value.compactForMovieBrowsing()
        movieBrowseCache[connection] = browseCatalog
        if (browseCatalog.isComplete) movieCache[connection] = browseCatalog
        if (entry.isExpired) {
            staleMovieConnections += connection
            scheduleMovieRefresh(connection)
        }
        return browseCatalog
    }

    companion object
}
