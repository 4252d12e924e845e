package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppRepository internal constructor(
    private val xtreamApi: XtreamApi,
    /** Optional per-connection disk snapshot of complete catalogs. */
    private val catalogDiskCache: CatalogDiskCache?
) {
    private val liveCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()

    private val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val liveBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    companion object

    /**
     * A full catalog wins over a browse state; null means neither is held.
     */
    fun peekLiveCatalog(connection: IptvConnection): CatalogState? =
        liveCache[connection] ?: liveBrowseCache[connection]

    fun peekMovieCatalog(connection: IptvConnection): CatalogState? =
        movieCache[connection] ?: movieBrowseCache[connection]

    fun peekSeriesCatalog(connection: IptvConnection): SeriesCatalogState? =
        seriesCache[connection] ?: seriesBrowseCache[connection]

    suspend fun liveCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false
    ): CatalogState {
        // Non-Xtream connections skip the browse cache and lock entirely.
        if (connection.type != ConnectionType.XTREAM) {
            return liveCatalog(connection, forceRefresh)
        }
        if (!forceRefresh) {
            liveCache[connection]?.let { return it }
            liveBrowseCache[connection]?.let { return it }
            cachedLiveCatalog(connection)?.let { return it }
        }
        // One lock per connection means concurrent callers for the same connection build the
        // browse state once, while other connections don't wait.
        return lockFor(liveBrowseLocks, connection).withLock {
            // Another caller may have built the browse state while this one waited for the lock.
            if (!forceRefresh) {
                liveBrowseCache[connection]?.let { return@withLock it }
            }
            // runCatching also catches cancellation, so the handler below rethrows it instead of
            // falling back to a full load.
            runCatching {
                val categories = xtreamApi.loadLiveCategories(connection)
                val firstCategory = categories.firstOrNull()
                // A provider with no live categories yields an empty catalog, and that empty
                // result is cached like any other.
                if (firstCategory == null) {
                    CatalogState(emptyList())
                } else {
                    buildLiveBrowseState(connection, categories, firstCategory.id)
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // Fall back to the full live catalog when the category-based load fails.
                liveCatalog(connection, forceRefresh)
            }.also { state ->
                liveBrowseCache[connection] = state
                // Only complete states go to disk; a state that isn't complete is kept in memory
                // alone.
                if (state.isComplete) {
                    catalogDiskCache?.write(connection, state)
                }
            }
        }
    }
}
