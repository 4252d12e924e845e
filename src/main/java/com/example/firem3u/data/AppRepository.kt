/*
 * Caches and loads IPTV catalogs (live channels, movies, series), series details and EPG schedules
 * per connection, picking demo data, an M3U playlist or Xtream API calls by connection type. Each
 * full-catalog call checks the memory cache. It then rechecks that cache under a per-connection
 * mutex, so concurrent callers share one load, reads the disk entry, and only then loads on
 * Dispatchers.Default. Expired disk entries are served at once, marked stale and reloaded by a
 * background job on an IO scope limited to parallelism of one. Category calls merge one Xtream
 * category at a time into a browse state and write to disk only once that state reports
 * isComplete. invalidate drops everything matched by connection id, memory and disk, while
 * releaseCatalogsFromMemory drops only the in-memory caches, jobs and browse locks per catalog
 * kind.
 */
package com.example.firem3u.data

import android.content.Context
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Holds in-memory state for all connections. The disk cache is built from the app cache directory
 * and becomes null if construction throws, which turns off every disk read and write below, since
 * each goes through a safe call or a null check.
 */
class AppRepository(
    context: Context,
    internal val xtreamApi: XtreamApi = XtreamApi(),
    internal val catalogDiskCache: CatalogDiskCache? = runCatching {
        CatalogDiskCache(context.applicationContext.cacheDir)
    }.getOrNull(),
    private val m3uPlaylistLoader: M3uPlaylistLoader = M3uPlaylistLoader(),
) {
    // Full catalogs keyed by connection. The disk paths in this class store an entry here only
    // when its isComplete is true, and callers check this map before the browse cache.
    internal val liveCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    internal val movieCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    internal val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    // Browse states, which may hold only some categories (recorded in loadedCategoryIds) and are
    // replaced each time another category is merged.
    internal val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    internal val movieBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()
    internal val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesDetailsCache = ConcurrentHashMap<Pair<IptvConnection, String>, SeriesDetails>()
    // Shared by every liveEpg call, so at most MAX_CONCURRENT_ROW_EPG_REQUESTS single-channel
    // schedule requests run at once for this repository.
    private val rowEpgRequests = Semaphore(MAX_CONCURRENT_ROW_EPG_REQUESTS)
    // Search indexes derived per connection from a catalog state. search takes a retention token
    // from each cache, and releaseSearchIndexesForPlayback clears them.
    internal val liveSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    internal val movieSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>()
    internal val seriesSearchIndexCache = DerivedSearchIndexCache<IptvConnection, SeriesCatalogState, SeriesSearchIndex>()
    // Background refreshes run here. SupervisorJob keeps one failed child from cancelling the
    // others, and parallelism of one lets at most one thread run these jobs at a time.
    private val cacheWriteScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    // Connections whose catalog came from an expired disk entry. A memory hit for such a
    // connection schedules a refresh.
    internal val staleLiveConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    internal val staleMovieConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    internal val staleSeriesConnections: MutableSet<IptvConnection> =
        Collections.newSetFromMap(ConcurrentHashMap())
    // One registered refresh job per connection. The job removes its own entry in its finally
    // block.
    private val liveRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val movieRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    private val seriesRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()
    // Load locks guard the full-catalog paths and browse locks guard category merges. A category
    // fallback takes the load lock while still holding the browse lock, so the order here is
    // browse lock first, then load lock.
    private val liveLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val liveBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val movieBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()
    private val seriesBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    // Checks the memory cache first. Under the per-connection load lock it checks memory again and
    // then the disk entry, and finally loads on Dispatchers.Default. With forceRefresh the cache
    // reads are skipped unless another caller replaced the state while this one waited.
    suspend fun liveCatalog(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState {
        if (!forceRefresh) {
            liveCache[connection]?.let { state ->
                // Catalogs above 20000 items are not refreshed in the background.
                if (staleLiveConnections.contains(connection) && state.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
                    scheduleLiveRefresh(connection)
                }
                return state
            }
        }
        // Captured before locking, so a forced refresh can tell whether a caller that held the
        // lock ahead of it already produced a new state.
        val previousCache = liveCache[connection]
        val loadLock = liveLoadLocks.lockFor(connection)
        loadLock.withLock {
            // Identity comparison. Without forceRefresh any cached state wins; with it, only a
            // state other than previousCache does, so two forced refreshes queued together load
            // once, not twice.
            liveCache[connection]?.let { state ->
                if (!forceRefresh || state !== previousCache) return state
            }
            // Demo connections skip the disk cache; M3U and Xtream connections both read it here.
            if (!forceRefresh && connection.type != ConnectionType.DEMO) {
                // The true argument allows an expired entry to come back. Its isExpired flag then
                // decides the stale mark and the background refresh.
                catalogDiskCache?.readEntry(connection, true)?.let { cached ->
                    if (cached.value.isComplete) {
                        // A complete entry fills both memory caches, so peeks and browse calls
                        // find it without another disk read.
                        liveCache[connection] = cached.value
                        liveBrowseCache[connection] = cached.value
                        if (cached.isExpired && cached.value.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
                            staleLiveConnections.add(connection)
                            scheduleLiveRefresh(connection)
                        }
                        return cached.value
                    }
                    // Remember the partial disk entry so the browse path can reuse it.
                    liveBrowseCache[connection] = cached.value
                }
            }
            // Reached on a cache miss, a partial disk entry or a forced refresh. The load runs
            // while the load lock is still held.
            return withContext(Dispatchers.Default) {
                loadLiveCatalog(connection, forceRefresh)
            }
        }
    }

    // Same flow as liveCatalog, but only Xtream connections read the movie disk entry. What is
    // cached and returned from disk is the result of compactForMovieBrowsing, not the raw entry.
    suspend fun movieCatalog(connection: IptvConnection, forceRefresh: Boolean = false): CatalogState {
        if (!forceRefresh) {
            movieCache[connection]?.let { state ->
                // Catalogs above 20000 items are not refreshed in the background.
                if (staleMovieConnections.contains(connection) && state.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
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
            if (!forceRefresh && connection.type == ConnectionType.XTREAM) {
                catalogDiskCache?.readMoviesEntry(connection, true)?.let { cached ->
                    if (cached.value.isComplete) {
                        // Both memory caches hold the compacted state, so the size check below
                        // counts its items.
                        val browseCatalog = cached.value.compactForMovieBrowsing()
                        movieCache[connection] = browseCatalog
                        movieBrowseCache[connection] = browseCatalog
                        if (cached.isExpired && browseCatalog.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
                            staleMovieConnections.add(connection)
                            scheduleMovieRefresh(connection)
                        }
                        return browseCatalog
                    }
                    // A partial disk entry only seeds the browse cache; the method then falls
                    // through to a full load.
                    movieBrowseCache[connection] = cached.value.compactForMovieBrowsing()
                }
            }
            // movieCatalogFor runs while the movie load lock is held.
            return withContext(Dispatchers.Default) {
                movieCatalogFor(connection, forceRefresh)
            }
        }
    }

    // Series counterpart of movieCatalog, using compactForSeriesBrowsing and the series caches.
    // The lock block hands its value back through return@withLock instead of returning from the
    // method.
    suspend fun seriesCatalog(
        connection: IptvConnection,
        forceRefresh: Boolean = false
    ): SeriesCatalogState {
        if (!forceRefresh) {
            seriesCache[connection]?.let { cached ->
                if (connection in staleSeriesConnections && cached.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
                    scheduleSeriesRefresh(connection)
                }
                return cached
            }
        }

        val previousCache = seriesCache[connection]
        return seriesLoadLocks.lockFor(connection).withLock {
            val cachedAfterLock = seriesCache[connection]
            // Same identity rule as the other catalogs: a forced refresh still returns a state
            // another caller stored while this one waited.
            if (cachedAfterLock != null && (!forceRefresh || cachedAfterLock !== previousCache)) {
                return@withLock cachedAfterLock
            }

            if (!forceRefresh && connection.type == ConnectionType.XTREAM && catalogDiskCache != null) {
                val cached = catalogDiskCache.readSeriesEntry(connection, true)
                if (cached != null) {
                    // Fully hydrated cache → serve from full cache
                    if (cached.value.isComplete) {
                        val browseCatalog = cached.value.compactForSeriesBrowsing()
                        seriesCache[connection] = browseCatalog
                        seriesBrowseCache[connection] = browseCatalog
                        if (cached.isExpired) {
                            if (browseCatalog.items.size <= MAX_BACKGROUND_REFRESH_ITEMS) {
                                staleSeriesConnections += connection
                                scheduleSeriesRefresh(connection)
                            }
                        }
                        return@withLock browseCatalog
                    }
                    // Lightweight cache → seed browse cache
                    seriesBrowseCache[connection] = cached.value.compactForSeriesBrowsing()
                }
            }

            // Build/refresh on the default dispatcher
            withContext(Dispatchers.Default) {
                loadSeriesCatalog(connection, forceRefresh)
            }
        }
    }

    // Cached per connection and series id with no lock, so two simultaneous misses for the same
    // key each load and the later put stays. M3U gets a SeriesDetails built from the series alone,
    // with no request, and every branch passes its result through withSource with the connection
    // id.
    suspend fun seriesDetails(
        connection: IptvConnection,
        series: SeriesItem,
        forceRefresh: Boolean = false
    ): SeriesDetails {
        // Example: connection A and series id "42" give the key (A, "42").
        // releaseCatalogsFromMemory drops it by matching the id of the pair's first element.
        val key = connection to series.id
        if (!forceRefresh) {
            seriesDetailsCache[key]?.let { return it }
        }
        val loaded = when (connection.type) {
            ConnectionType.DEMO -> DemoCatalog.seriesDetails(series).withSource(connection.id)
            ConnectionType.M3U -> SeriesDetails(series).withSource(connection.id)
            ConnectionType.XTREAM -> xtreamApi.loadSeriesDetails(connection, series).withSource(connection.id)
        }
        seriesDetailsCache[key] = loaded
        return loaded
    }

    // Other connection types, non-live items and ids that do not parse as an Int give null.
    // "live:1234" yields stream id 1234, "1234" is left unchanged by removePrefix and also parses,
    // and "live:abc" gives null.
    suspend fun liveEpg(connection: IptvConnection, item: PlaybackItem): EpgNowNext? {
        if (connection.type != ConnectionType.XTREAM || !item.isLive) return null
        val streamId = item.id.removePrefix("live:").toIntOrNull() ?: return null
        // The shared semaphore caps concurrent single-row requests across all callers, not just
        // this one.
        return rowEpgRequests.withPermit {
            xtreamApi.loadLiveSchedule(connection, streamId)
        }
    }

    // Demo connections delegate with the unfiltered item list. Non-Xtream connections get rows
    // without programs. Xtream loads the schedule of each visible channel in parallel.
    suspend fun liveEpgGrid(
        connection: IptvConnection,
        items: List<PlaybackItem>,
        channelLimit: Int = DEFAULT_EPG_GRID_CHANNEL_LIMIT
    ): EpgGridState {
        val liveItems = items.filter { it.isLive }
        // A negative limit counts as 0. With limit 80 and 30 live items, the grid gets 30 rows but
        // channelLimit is 80.
        val requestedRows = channelLimit.coerceAtLeast(0)
        // Example: a limit of 10 with 25 live items gives 10 rows and totalChannels 25, so the
        // caller can tell the grid was cut short.
        val visibleItems = liveItems.take(requestedRows)
        if (connection.type == ConnectionType.DEMO) return DemoCatalog.liveEpgGrid(items, requestedRows)
        if (connection.type != ConnectionType.XTREAM) {
            return EpgGridState(
                rows = visibleItems.map { EpgGridRow(channel = it) },
                totalChannels = liveItems.size,
                channelLimit = requestedRows
            )
        }

        // Created per call, so each grid gets its own MAX_CONCURRENT_EPG_REQUESTS permits,
        // separate from rowEpgRequests and from other grids running at the same time.
        val gridRequests = Semaphore(MAX_CONCURRENT_EPG_REQUESTS)
        // coroutineScope waits for every row. If any schedule request throws, the others are
        // cancelled and the exception leaves this method. awaitAll keeps rows in the order of
        // visibleItems.
        val rows = coroutineScope {
            visibleItems.map { item ->
                async {
                    // An id that does not parse skips the request and yields a row with no
                    // programs, as does a null schedule result.
                    val streamId = item.id.removePrefix("live:").toIntOrNull()
                    val info = streamId?.let {
                        gridRequests.withPermit {
                            xtreamApi.loadLiveSchedule(connection, it)
                        }
                    }
                    EpgGridRow(item, info?.programs.orEmpty())
                }
            }.awaitAll()
        }
        return EpgGridState(
            rows = rows,
            totalChannels = liveItems.size,
            channelLimit = requestedRows
        )
    }

    /**
     * Searches the connection's catalogs, publishing partial results through [onUpdate] as each
     * catalog finishes. Queries shorter than two characters yield an empty state.
     */
    suspend fun search(
        connection: IptvConnection,
        query: String,
        forceRefresh: Boolean,
        onUpdate: (SearchState) -> Unit
    ): SearchState {
        // Trimming happens before the length check, so "  a " counts as one character. onUpdate
        // receives the same empty state that is returned.
        val normalizedQuery = query.trim()
        if (normalizedQuery.length < MIN_SEARCH_QUERY_LENGTH) return SearchState().also(onUpdate)

        // Tokens are taken from all three index caches before any search starts, even for catalogs
        // this connection type does not search, and are handed to ParallelCatalogSearch.
        val liveIndexToken = liveSearchIndexCache.retentionToken()
        val movieIndexToken = movieSearchIndexCache.retentionToken()
        val seriesIndexToken = seriesSearchIndexCache.retentionToken()
        // M3U connections search live channels only; demo and Xtream search every SearchCatalog
        // entry.
        val searchableCatalogs = when (connection.type) {
            ConnectionType.DEMO, ConnectionType.XTREAM -> SearchCatalog.entries
            ConnectionType.M3U -> listOf(SearchCatalog.LIVE)
        }
        // Ref.ObjectRef boxes let ParallelCatalogSearch replace the match lists and the state in
        // place. The new Mutex is passed with them for that search to use.
        val liveMatches = Ref.ObjectRef<List<PlaybackItem>>().apply { element = emptyList() }
        val movieMatches = Ref.ObjectRef<List<PlaybackItem>>().apply { element = emptyList() }
        val seriesMatches = Ref.ObjectRef<List<SeriesItem>>().apply { element = emptyList() }
        // The first published state lists every searchable catalog as pending, so callers see
        // progress before any result arrives.
        val state = Ref.ObjectRef<SearchState>().apply {
            element = SearchState(submittedQuery = normalizedQuery, pendingCatalogs = searchableCatalogs.toSet())
        }
        onUpdate(state.element)
        // Constructed and invoked in one expression. When it returns, state.element holds the last
        // state stored, and that is the method's result.
        ParallelCatalogSearch(
            searchableCatalogs, this, connection, forceRefresh, liveIndexToken, normalizedQuery, Mutex(),
            liveMatches, movieMatches, seriesMatches, state, onUpdate, movieIndexToken, seriesIndexToken
        )()
        return state.element
    }

    /**
     * Checks that a connection is usable: an M3U playlist must load and contain at least one
     * playable stream, an Xtream account must pass the server's validation.
     */
    suspend fun validateConnection(connection: IptvConnection): Result<Unit> = runCatching {
        // runCatching turns any thrown exception, including the IllegalArgumentException from
        // requireNotNull or require, into a failed Result. Demo connections always succeed. The
        // M3U check loads the whole playlist and stores it in no cache.
        when (connection.type) {
            ConnectionType.DEMO -> Unit
            ConnectionType.M3U -> {
                val catalog = loadM3U(requireNotNull(connection.m3uUrl) { "M3U URL is required" })
                require(catalog.items.isNotEmpty()) { "The playlist is reachable but contains no playable streams" }
            }
            ConnectionType.XTREAM -> {
                xtreamApi.validate(connection)
            }
        }
    }

    /** Starts a background live catalog refresh unless one is already running for the connection. */
    private fun scheduleLiveRefresh(connection: IptvConnection) {
        // An active registered job means a refresh is already running, so nothing is launched.
        val current = liveRefreshJobs[connection]
        if (current?.isActive == true) return
        // The job is launched before it is registered; putIfAbsent below decides whether it stays.
        val job = cacheWriteScope.launch {
            try {
                // runCatching discards both result and failure. For Xtream, liveCatalogForBrowsing
                // rebuilds only the browse state; for other types it reloads the full catalog.
                runCatching { liveCatalogForBrowsing(connection, forceRefresh = true) }
            } finally {
                liveRefreshJobs.remove(connection)
            }
        }
        // Two callers can pass the isActive check together, but putIfAbsent lets only one job
        // register. If the registered job is still active the new one is cancelled; if it has
        // finished but its entry is still present, the new job takes its place.
        val replaced = liveRefreshJobs.putIfAbsent(connection, job)
        if (replaced != null) {
            if (replaced.isActive) job.cancel() else liveRefreshJobs[connection] = job
        }
    }

    // Starts a background reload unless one is already running for this connection.
    private fun scheduleMovieRefresh(connection: IptvConnection) {
        // Same registration rules as scheduleLiveRefresh, but the job reloads the full movie
        // catalog through movieCatalog with forceRefresh.
        val existing = movieRefreshJobs[connection]
        if (existing?.isActive == true) return
        val job = cacheWriteScope.launch {
            try {
                runCatching { movieCatalog(connection, forceRefresh = true) }
            } finally {
                movieRefreshJobs.remove(connection)
            }
        }
        val previous = movieRefreshJobs.putIfAbsent(connection, job)
        if (previous != null) {
            if (previous.isActive) {
                job.cancel()
            } else {
                movieRefreshJobs[connection] = job
            }
        }
    }

    // Same registration rules. seriesCatalogForBrowsing delegates to seriesCatalog, so this job
    // also reloads the full series catalog.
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
        val previous = seriesRefreshJobs.putIfAbsent(connection, job)
        if (previous != null) {
            if (previous.isActive) {
                job.cancel()
            } else {
                seriesRefreshJobs[connection] = job
            }
        }
    }

    // Drops every search index for every connection at once; catalog caches are left untouched.
    fun releaseSearchIndexesForPlayback() {
        liveSearchIndexCache.clear()
        movieSearchIndexCache.clear()
        seriesSearchIndexCache.clear()
    }

    // Reports the number of distinct catalog states, the sum of their item counts as a Long, the
    // items retained by the three index caches, and the number of cached series details. Example:
    // one 500-item state held by both liveCache and liveBrowseCache counts as 1 state and 500
    // items, not 2 and 1000.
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

    // Matching is by id, so every IptvConnection key carrying that id is removed, whatever its
    // other fields. Load locks are dropped only here.
    fun invalidate(connectionId: String) {
        releaseCatalogsFromMemory(connectionId)
        // Remove all load locks for this connection
        liveLoadLocks.keys.removeAll { it.id == connectionId }
        movieLoadLocks.keys.removeAll { it.id == connectionId }
        seriesLoadLocks.keys.removeAll { it.id == connectionId }
        // Remove disk cache for this connection
        catalogDiskCache?.remove(connectionId)
    }

    // For each kind whose keep flag is false, it clears full and browse caches, derived indexes,
    // stale marks, refresh jobs and browse locks; series also drops cached details. Keys are
    // matched by connection id.
    fun releaseCatalogsFromMemory(
        connectionId: String,
        keepLive: Boolean = false,
        keepMovies: Boolean = false,
        keepSeries: Boolean = false,
    ) {
        if (!keepLive) {
            liveCache.keys.removeAll { it.id == connectionId }
            liveBrowseCache.keys.removeAll { it.id == connectionId }
            liveSearchIndexCache.removeKeys { it.id == connectionId }
            staleLiveConnections.removeAll { it.id == connectionId }
            // filter copies the matching keys first, so entries are not removed while the key set
            // is being iterated. Each job is taken out of the map and then cancelled.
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
            seriesDetailsCache.keys.removeAll { it.first.id == connectionId }
            seriesSearchIndexCache.removeKeys { it.id == connectionId }
            staleSeriesConnections.removeAll { it.id == connectionId }
            seriesRefreshJobs.keys.filter { it.id == connectionId }.forEach { seriesRefreshJobs.remove(it)?.cancel() }
            seriesBrowseLocks.keys.removeAll { it.id == connectionId }
        }
    }

    // Non-suspending lookup that never loads: it prefers the full catalog, then the browse state,
    // and gives null when neither is in memory.
    fun peekLiveCatalog(connection: IptvConnection): CatalogState? =
        liveCache[connection] ?: liveBrowseCache[connection]

    fun peekMovieCatalog(connection: IptvConnection): CatalogState? =
        movieCache[connection] ?: movieBrowseCache[connection]

    fun peekSeriesCatalog(connection: IptvConnection): SeriesCatalogState? =
        seriesCache[connection] ?: seriesBrowseCache[connection]

    // Non-Xtream connections use the full catalog. For Xtream without forceRefresh it tries the
    // full cache, the browse cache and the disk entry, in that order. Otherwise, under the browse
    // lock, it loads the category list and the streams of only the first category.
    suspend fun liveCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false
    ): CatalogState {
        if (connection.type != ConnectionType.XTREAM) {
            return liveCatalog(connection, forceRefresh)
        }
        if (!forceRefresh) {
            liveCache[connection]?.let { return it }
            liveBrowseCache[connection]?.let { return it }
            // cachedLiveCatalog also stores the disk entry in memory and may schedule a background
            // refresh.
            cachedLiveCatalog(connection)?.let { return it }
        }
        return liveBrowseLocks.lockFor(connection).withLock {
            // Another caller may have built the browse state while this one waited for the lock.
            if (!forceRefresh) {
                liveBrowseCache[connection]?.let { return@withLock it }
            }
            // An empty category list gives an empty CatalogState. A failure falls back to
            // liveCatalog, which takes the load lock while this browse lock is held.
            // CancellationException is rethrown, so a cancelled caller does not turn into a
            // fallback load.
            runCatching {
                val categories = xtreamApi.loadLiveCategories(connection)
                val firstCategory = categories.firstOrNull()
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
                // A partial browse state stays in memory; this path writes only complete states to
                // disk.
                if (state.isComplete) {
                    catalogDiskCache?.write(connection, state)
                }
            }
        }
    }

    // Movie browsing returns the same state as movieCatalog, with no separate first-category
    // build.
    suspend fun movieCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false
    ): CatalogState = movieCatalog(connection, forceRefresh)

    // ALL_CATEGORY_ID asks for the full catalog. A complete state, or one whose loadedCategoryIds
    // already holds the id, is returned as is; otherwise the category is fetched and merged under
    // the browse lock.
    suspend fun liveCatalogCategory(
        connection: IptvConnection,
        categoryId: String
    ): CatalogState {
        if (categoryId == ALL_CATEGORY_ID) {
            return liveCatalog(connection, forceRefresh = false)
        }
        val cached = liveCatalogForBrowsing(connection, forceRefresh = false)
        if (cached.isComplete || cached.loadedCategoryIds.contains(categoryId)) {
            return cached
        }
        return liveBrowseLocks.lockFor(connection).withLock {
            // Re-read under the lock. Another call may have merged categories while this one
            // waited, and merging into the older value would drop them.
            val beforeLoad = liveBrowseCache[connection] ?: cached
            if (beforeLoad.isComplete || beforeLoad.loadedCategoryIds.contains(categoryId)) {
                return@withLock beforeLoad
            }

            val updated = runCatching {
                // Each stream is stamped with the connection id and the name of its own
                // categoryId, looked up in the state's category list; an unknown id gives a null
                // name.
                val categoryNames = beforeLoad.categories.associateBy { it.id }
                val categoryItems = xtreamApi.loadLiveStreams(connection, categoryId)
                    .map {
                        it.copy(
                            sourceConnectionId = connection.id,
                            categoryName = categoryNames[it.categoryId]?.name
                        )
                    }
                beforeLoad.mergeCategory(categoryId, categoryItems)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // A failed category request falls back to the full live catalog.
                liveCatalog(connection, forceRefresh = false)
            }

            // Whichever result came out, merged state or fallback full catalog, replaces the
            // browse state.
            liveBrowseCache[connection] = updated
            if (updated.isComplete) {
                catalogDiskCache?.write(connection, updated)
            }
            updated
        }
    }

    // Movie counterpart of liveCatalogCategory, with the same recheck under the movie browse lock,
    // the same stamping and the same fallback; complete results go to the movie disk entry.
    suspend fun movieCatalogCategory(
        connection: IptvConnection,
        categoryId: String,
    ): CatalogState {
        if (categoryId == ALL_CATEGORY_ID) return movieCatalog(connection)

        val current = movieCatalogForBrowsing(connection)
        if (current.isComplete || categoryId in current.loadedCategoryIds) return current

        val mutex = movieBrowseLocks.lockFor(connection)
        return mutex.withLock {
            // Prefers the browse cache, which a concurrent call may have updated, over the state
            // read before locking.
            val latest = movieBrowseCache[connection] ?: current
            if (latest.isComplete || categoryId in latest.loadedCategoryIds) return@withLock latest
            runCatching {
                val categoriesById = latest.categories.associateBy { it.id }
                val loaded = xtreamApi.loadVodStreams(
                    connection = connection,
                    categoryId = categoryId,
                ).map { movie ->
                    val category = categoriesById[movie.categoryId]
                    movie.copy(
                        sourceConnectionId = connection.id,
                        categoryName = category?.name,
                    )
                }
                latest.mergeCategory(categoryId, loaded)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                movieCatalog(connection)
            }.also { next ->
                movieBrowseCache[connection] = next
                if (next.isComplete) catalogDiskCache?.writeMovies(connection, next)
            }
        }
    }

    // Delegates to seriesCatalog, so series browsing shares the full catalog's cache and load
    // lock.
    suspend fun seriesCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false,
    ): SeriesCatalogState = seriesCatalog(connection, forceRefresh)

    /** Get a series catalog with one specific category loaded under one connection lock. */
    suspend fun seriesCatalogCategory(
        connection: IptvConnection,
        categoryId: String,
    ): SeriesCatalogState {
        // ALL_CATEGORY_ID skips category loading and returns the full series catalog.
        if (categoryId == ALL_CATEGORY_ID) return seriesCatalog(connection)

        var current = seriesCatalogForBrowsing(connection)
        if (current.isComplete || current.loadedCategoryIds.contains(categoryId)) {
            return current
        }

        return seriesBrowseLocks.lockFor(connection).withLock {
            current = seriesBrowseCache[connection] ?: current
            if (current.isComplete || current.loadedCategoryIds.contains(categoryId)) {
                return@withLock current
            }

            // current is a var reassigned under the lock; safeState pins that exact state for the
            // merge inside runCatching.
            val safeState = current
            val refreshed = runCatching {
                val namedCategories = current.categories.associateBy { it.id }
                val series = xtreamApi.loadSeriesStreams(
                    connection = connection,
                    categoryId = categoryId,
                ).map { item ->
                    item.copy(
                        sourceConnectionId = connection.id,
                        categoryName = namedCategories[item.categoryId]?.name,
                    )
                }
                safeState.mergeCategory(
                    categoryId = categoryId,
                    loaded = series,
                )
            }.getOrElse { error ->
                // Fall back to the full series catalog when the category cannot be loaded.
                if (error is CancellationException) throw error
                seriesCatalog(connection)
            }

            // Either the merged state or the fallback full catalog becomes the browse state; only
            // a complete one is written to the series disk entry.
            seriesBrowseCache[connection] = refreshed
            if (refreshed.isComplete) catalogDiskCache?.writeSeries(connection, refreshed)
            refreshed
        }
    }

    // Installs the live disk entry, even an expired one, in memory: always as the browse state,
    // and as the full catalog only when complete. An expired entry is marked stale and refreshed
    // here without the item-count limit that liveCatalog applies.
    private suspend fun cachedLiveCatalog(connection: IptvConnection): CatalogState? {
        val entry = catalogDiskCache?.readEntry(connection, allowExpired = true) ?: return null
        liveBrowseCache[connection] = entry.value
        if (entry.value.isComplete) liveCache[connection] = entry.value
        if (entry.isExpired) {
            staleLiveConnections += connection
            scheduleLiveRefresh(connection)
        }
        return entry.value
    }

    // Movie version of cachedLiveCatalog. The compacted state is the one stored, checked for
    // completeness and returned.
    private suspend fun cachedMovieCatalog(connection: IptvConnection): CatalogState? {
        val entry = catalogDiskCache?.readMoviesEntry(connection, true) ?: return null
        val browseCatalog = entry.value.compactForMovieBrowsing()
        movieBrowseCache[connection] = browseCatalog
        if (browseCatalog.isComplete) movieCache[connection] = browseCatalog
        if (entry.isExpired) {
            staleMovieConnections += connection
            scheduleMovieRefresh(connection)
        }
        return browseCatalog
    }

    // Series version of cachedLiveCatalog. A null disk cache returns null before any read.
    private suspend fun cachedSeriesCatalog(connection: IptvConnection): SeriesCatalogState? {
        val diskCache = catalogDiskCache ?: return null
        val entry = diskCache.readSeriesEntry(connection, allowExpired = true) ?: return null
        val compactCatalog = entry.value.compactForSeriesBrowsing()
        seriesBrowseCache[connection] = compactCatalog
        if (compactCatalog.isComplete) seriesCache[connection] = compactCatalog
        if (entry.isExpired) {
            staleSeriesConnections += connection
            scheduleSeriesRefresh(connection)
        }
        return compactCatalog
    }

    // Loads the streams of one category and stamps each with the connection id and its category
    // name. The resulting state records that category as the only loaded one, and the category
    // list passes through withAll first.
    private suspend fun buildLiveBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): CatalogState {
        val categoryNames = categories.associateBy { category -> category.id }
        val channels = xtreamApi.loadLiveStreams(connection, categoryId)
            .map { it.copy(sourceConnectionId = connection.id, categoryName = categoryNames[it.categoryId]?.name) }
        return CatalogState(
            categories.withAll(), channels, setOf(categoryId),
            channels.providerIgnoredCategory(categoryId)
        )
    }

    // Same construction as buildLiveBrowseState, loading VOD streams for the category.
    private suspend fun buildMovieBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): CatalogState {
        val categoryNames = categories.associateBy { category -> category.id }
        val movies = xtreamApi.loadVodStreams(connection, categoryId)
            .map { it.copy(sourceConnectionId = connection.id, categoryName = categoryNames[it.categoryId]?.name) }
        return CatalogState(
            categories.withAll(), movies, setOf(categoryId),
            movies.providerIgnoredCategory(categoryId)
        )
    }

    // Every listed category missing from the response is fetched separately, at most
    // MAX_CONCURRENT_MOVIE_CATEGORY_REQUESTS at a time, and its items are tagged with that
    // category's id. Example: with categories A, B and C and every item in A, it requests B and C.
    // An empty response, or items all lacking categoryId, leave the represented set empty, so
    // nothing is recovered.
    internal suspend fun recoverMovieCategories(
        connection: IptvConnection,
        categories: List<Category>,
        fullResponse: List<PlaybackItem>
    ): List<PlaybackItem> {
        val representedCategories = fullResponse.mapNotNull { it.categoryId }.toSet()
        // Only recover when the response covers a single one of several known categories.
        if (categories.size < 2 || representedCategories.size != 1) return fullResponse

        val missingCategories = categories.filterNot { it.id in representedCategories }
        val requests = Semaphore(permits = MAX_CONCURRENT_MOVIE_CATEGORY_REQUESTS)
        // A failed request cancels the others and propagates out of this method.
        val recovered = coroutineScope {
            missingCategories.map { category ->
                async {
                    requests.withPermit {
                        xtreamApi.loadVodStreams(connection, category.id)
                            .map { it.copy(categoryId = category.id) }
                    }
                }
            }.awaitAll().flatten()
        }
        // distinctBy keeps the first item per id, so an item already in the full response wins
        // over its recovered copy and keeps its original categoryId.
        return (fullResponse + recovered).distinctBy { it.id }
    }

    // Series version of buildLiveBrowseState, using loadSeriesStreams and
    // providerIgnoredSeriesCategory.
    private suspend fun buildSeriesBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): SeriesCatalogState {
        val categoryNames = categories.associateBy { category -> category.id }
        val series = xtreamApi.loadSeriesStreams(connection, categoryId)
            .map { it.copy(
                sourceConnectionId = connection.id,
                categoryName = categoryNames[it.categoryId]?.name
            ) }
        return SeriesCatalogState(
            categories.withAll(), series, setOf(categoryId),
            series.providerIgnoredSeriesCategory(categoryId)
        )
    }

    // Playlist loading runs on the IO dispatcher; validateConnection uses this to test a playlist.
    internal suspend fun loadM3U(url: String): CatalogState = withContext(Dispatchers.IO) {
        m3uPlaylistLoader.loadM3UCatalog(url)
    }

    // PLAYLIST_USER_AGENT and SEARCH_RESULT_LIMIT are internal and are not read in this class.
    companion object {
        /**
         * Default number of live channels that liveEpgGrid loads schedules for.
         */
        const val DEFAULT_EPG_GRID_CHANNEL_LIMIT = 80
        /**
         * Applies per liveEpgGrid call, while MAX_CONCURRENT_ROW_EPG_REQUESTS is shared by all
         * liveEpg calls.
         */
        private const val MAX_CONCURRENT_EPG_REQUESTS = 6
        private const val MAX_CONCURRENT_ROW_EPG_REQUESTS = 2
        internal const val PLAYLIST_USER_AGENT = "FireM3U/1.1"
        internal const val SEARCH_RESULT_LIMIT = 300
    }
}
