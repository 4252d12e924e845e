package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppRepository(
    private val xtreamApi: XtreamApi = XtreamApi(),
    private val catalogDiskCache: CatalogDiskCache? = null,
) {
    private val liveCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesDetailsCache = ConcurrentHashMap<Pair<IptvConnection, String>, SeriesDetails>()
    /**
     * Caps row EPG fetches at two in flight.
     */
    private val rowEpgRequests = Semaphore(MAX_CONCURRENT_ROW_EPG_REQUESTS)
    private val liveSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    private val movieSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    private val seriesSearchIndexCache = DerivedSearchIndexCache<IptvConnection, SeriesCatalogState, SeriesSearchIndex>()
    /**
     * Cache writes run one at a time on IO; the SupervisorJob keeps one failed write from
     * cancelling the rest.
     */
    private val cacheWriteScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Concurrent sets, since these are read and written from different coroutines without a lock.
     */
    private val staleLiveConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    private val staleMovieConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    private val staleSeriesConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    private val liveRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val movieRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val seriesRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val liveLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val liveBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    suspend fun liveCatalog(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState {
        if (!forceRefresh) {
            // Lock-free fast path; a stale entry is still returned immediately.
            liveCache[connection]?.let { state ->
                // Catalogs above 20000 items are not refreshed in the background.
                if (staleLiveConnections.contains(connection) && state.items.size <= 20000) {
                    scheduleLiveRefresh(connection)
                }
                return state
            }
        }
        // Captured before locking so the identity check under the lock can tell a newer load from
        // the state this refresh was asked to replace.
        val previousCache = liveCache[connection]
        val loadLock = liveLoadLocks.lockFor(connection)
        loadLock.withLock {
            // Re-check under the lock, since a caller that waited may find the catalog already
            // loaded. A forced refresh returns early only if the cached state is a different
            // instance from the one seen before locking, meaning another refresh finished
            // meanwhile.
            liveCache[connection]?.let { state ->
                if (!forceRefresh || state !== previousCache) return state
            }
            // Demo connections never read the disk cache.
            if (!forceRefresh && connection.type != ConnectionType.DEMO) {
                catalogDiskCache?.readEntry(connection, true)?.let { cached ->
                    if (cached.value.isComplete) {
                        liveCache[connection] = cached.value
                        liveBrowseCache[connection] = cached.value
                        // An expired but complete disk entry is still returned at once; it is only
                        // marked stale and refreshed in the background, and never when it holds
                        // more than 20000 items.
                        if (cached.isExpired && cached.value.items.size <= 20000) {
                            staleLiveConnections.add(connection)
                            scheduleLiveRefresh(connection)
                        }
                        return cached.value
                    }
                    // Remember the partial disk entry so the browse path can reuse it.
                    liveBrowseCache[connection] = cached.value
                }
            }
            // Loading runs while the lock is held, so concurrent callers for this connection wait
            // for one load instead of starting their own.
            return withContext(Dispatchers.Default) {
                loadLiveCatalog(connection, this@AppRepository, forceRefresh)
            }
        }
    }

    suspend fun movieCatalog(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState {
        if (!forceRefresh) {
            movieCache[connection]?.let { state ->
                // Catalogs above 20000 items are not refreshed in the background.
                if (staleMovieConnections.contains(connection) && state.items.size <= 20000) {
                    scheduleMovieRefresh(connection)
                }
                return state
            }
        }
        val previousCache = movieCache[connection]
        val loadLock = movieLoadLocks.lockFor(connection)
        loadLock.withLock {
            movieCache[connection]?.let { state ->
                if (!forceRefresh || state !== previousCache) return state
            }
            // Only Xtream connections read movies from disk.
            if (!forceRefresh && connection.type == ConnectionType.XTREAM) {
                catalogDiskCache?.readMoviesEntry(connection, true)?.let { cached ->
                    if (cached.value.isComplete) {
                        // The movie cache and browse cache hold the same compacted instance, not
                        // the full disk entry.
                        val browseCatalog = cached.value.compactForMovieBrowsing()
                        movieCache[connection] = browseCatalog
                        movieBrowseCache[connection] = browseCatalog
                        if (cached.isExpired && browseCatalog.items.size <= 20000) {
                            staleMovieConnections.add(connection)
                            scheduleMovieRefresh(connection)
                        }
                        return browseCatalog
                    }
                    movieBrowseCache[connection] = cached.value.compactForMovieBrowsing()
                }
            }
            return withContext(Dispatchers.Default) {
                loadMovieCatalog(connection, this@AppRepository, forceRefresh)
            }
        }
    }

    companion object {
        const val DEFAULT_EPG_GRID_CHANNEL_LIMIT = 80
        private const val MAX_CONCURRENT_EPG_REQUESTS = 6
        private const val MAX_CONCURRENT_ROW_EPG_REQUESTS = 2
        private const val PLAYLIST_USER_AGENT = "FireM3U/1.1"
    }
}
