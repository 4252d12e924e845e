package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppRepository(
    private val catalogDiskCache: CatalogDiskCache?,
) {
    private val liveCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()

    private val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesDetailsCache = ConcurrentHashMap<Pair<IptvConnection, String>, SeriesDetails>()

    private val liveSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    private val movieSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    private val seriesSearchIndexCache = DerivedSearchIndexCache<IptvConnection, SeriesCatalogState, SeriesSearchIndex>()
    private val cacheWriteScope = CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
    private val staleLiveConnections: MutableSet<IptvConnection> = ConcurrentHashMap.newKeySet()
    private val staleMovieConnections: MutableSet<IptvConnection> = ConcurrentHashMap.newKeySet()
    private val staleSeriesConnections: MutableSet<IptvConnection> = ConcurrentHashMap.newKeySet()
    private val liveRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val movieRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val seriesRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val liveLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val liveBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    companion object

    // Starts a background reload unless one is already running for this connection.
    private fun scheduleMovieRefresh(connection: IptvConnection) {
        val existing = movieRefreshJobs[connection]
        if (existing?.isActive == true) return
        val job = cacheWriteScope.launch {
            try {
                // runCatching swallows any failure, so a failed refresh leaves whatever is already
                // cached and never reaches the caller.
                runCatching { movieCatalog(connection, forceRefresh = true) }
            } finally {
                // This runs on success, failure or cancel, so the slot for this connection is
                // always freed for a later refresh.
                movieRefreshJobs.remove(connection)
            }
        }
        // putIfAbsent settles a race where two callers both passed the isActive check. If the
        // winner is still running, our duplicate is cancelled. If it has finished but its finally
        // has not yet removed it, we overwrite the entry.
        val previous = movieRefreshJobs.putIfAbsent(connection, job)
        if (previous != null) {
            if (previous.isActive) {
                job.cancel()
            } else {
                movieRefreshJobs[connection] = job
            }
        }
    }

    private fun scheduleSeriesRefresh(connection: IptvConnection) {
        val existing = seriesRefreshJobs[connection]
        if (existing?.isActive == true) return
        val job = cacheWriteScope.launch {
            try {
                runCatching { seriesCatalogForBrowsing(connection, forceRefresh = true) }
            } finally {
                seriesRefreshJobs.remove(connection)
            }
        }
        // Same race handling as the movie refresh: a still-active earlier job wins, and a finished
        // one is replaced.
        val previous = seriesRefreshJobs.putIfAbsent(connection, job)
        if (previous != null) {
            if (previous.isActive) {
                job.cancel()
            } else {
                seriesRefreshJobs[connection] = job
            }
        }
    }

    /**
     * Only the derived search indexes are cleared. The catalogs they were built from stay cached.
     */
    fun releaseSearchIndexesForPlayback() {
        liveSearchIndexCache.clear()
        movieSearchIndexCache.clear()
        seriesSearchIndexCache.clear()
    }

    /**
     * Counts distinct states, their total items, indexed items and series details. For example,
     * one 100-item state held by both liveCache and liveBrowseCache plus a 50-item movie state
     * gives 2 states and 150 items.
     */
    internal fun memoryRetentionCounts(): RepositoryMemoryCounts {
        // Identity map so a state shared by several caches is counted once.
        val snapshots = IdentityHashMap<Any, Int>()
        (liveCache.values + movieCache.values + liveBrowseCache.values + movieBrowseCache.values).forEach { state ->
            snapshots[state] = state.items.size
        }
        (seriesCache.values + seriesBrowseCache.values).forEach { state ->
            snapshots[state] = state.items.size
        }
        return RepositoryMemoryCounts(
            snapshots.size,
            snapshots.values.fold(0L) { total, count -> total + count },
            liveSearchIndexCache.retainedItemCount(::retainedLiveItems) +
                movieSearchIndexCache.retainedItemCount(::retainedMovieItems) +
                seriesSearchIndexCache.retainedItemCount(::retainedSeriesItems),
            seriesDetailsCache.size,
        )
    }

    /**
     * Load locks are dropped only here, not in releaseCatalogsFromMemory, so a partial release
     * keeps them. When catalogDiskCache is null, only memory is cleared.
     */
    fun invalidate(connectionId: String) {
        releaseCatalogsFromMemory(connectionId)
        // Remove all load locks for this connection
        liveLoadLocks.keys.removeAll { it.id == connectionId }
        movieLoadLocks.keys.removeAll { it.id == connectionId }
        seriesLoadLocks.keys.removeAll { it.id == connectionId }
        // Remove disk cache for this connection
        catalogDiskCache?.remove(connectionId)
    }

    fun releaseCatalogsFromMemory(
        connectionId: String,
        keepLive: Boolean = false,
        keepMovies: Boolean = false,
        keepSeries: Boolean = false,
    ) {
        if (!keepLive) {
            // Matching is by id alone, so every connection key sharing this id is dropped whatever
            // its other fields.
            liveCache.keys.removeAll { it.id == connectionId }
            liveBrowseCache.keys.removeAll { it.id == connectionId }
            liveSearchIndexCache.removeKeys { it.id == connectionId }
            staleLiveConnections.removeAll { it.id == connectionId }
            // The keys are copied to a list first, and each removed job is cancelled so a running
            // refresh stops for this connection.
            liveRefreshJobs.keys.filter { it.id == connectionId }.forEach { liveRefreshJobs.remove(it)?.cancel() }
            liveBrowseLocks.keys.removeAll { it.id == connectionId }
        }
        if (!keepMovies) {
            movieCache.keys.removeAll { it.id == connectionId }
            movieBrowseCache.keys.removeAll { it.id == connectionId }
            movieSearchIndexCache.removeKeys { it.id == connectionId }
            staleMovieConnections.removeAll { it.id == connectionId }
            movieRefreshJobs.keys.filter { it.id == connectionId }.forEach { movieRefreshJobs.remove(it)?.cancel() }
            movieBrowseLocks.keys.removeAll { it.id == connectionId }
        }
        if (!keepSeries) {
            seriesCache.keys.removeAll { it.id == connectionId }
            seriesBrowseCache.keys.removeAll { it.id == connectionId }
            // Series details are keyed by (connection, series key), so they are matched on the
            // connection half.
            seriesDetailsCache.keys.removeAll { it.first.id == connectionId }
            seriesSearchIndexCache.removeKeys { it.id == connectionId }
            staleSeriesConnections.removeAll { it.id == connectionId }
            seriesRefreshJobs.keys.filter { it.id == connectionId }.forEach { seriesRefreshJobs.remove(it)?.cancel() }
            seriesBrowseLocks.keys.removeAll { it.id == connectionId }
        }
    }
}
