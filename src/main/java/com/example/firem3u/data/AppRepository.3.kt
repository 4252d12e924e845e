package com.example.firem3u.data

import android.content.Context
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchCatalog
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class AppRepository(
    context: Context,
    private val validationOkHttp: OkHttpClient = sharedOkHttpClient
) {
    /**
     * Only the application context is kept, so the repository never holds on to an activity.
     */
    private val context = context.applicationContext
    private val moviesDao = Firem3uDatabase.get(this.context).moviesDao()
    private val xtreamApi = XtreamApi(this.context, validationOkHttp)
    private val cacheWriteScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val liveSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>(
        maxEntries = 2,
        ttlMillis = SEARCH_INDEX_TTL_MS,
        cacheIdentity = IptvConnection::cacheIdentity
    )
    private val movieSearchIndexCache = DerivedSearchIndexCache<IptvConnection, CatalogState, PlaybackSearchIndex>(
        maxEntries = 2,
        ttlMillis = SEARCH_INDEX_TTL_MS,
        cacheIdentity = IptvConnection::cacheIdentity
    )
    private val seriesSearchIndexCache = DerivedSearchIndexCache<IptvConnection, SeriesCatalogState, SeriesSearchIndex>(
        maxEntries = 2,
        ttlMillis = SEARCH_INDEX_TTL_MS,
        cacheIdentity = IptvConnection::cacheIdentity
    )

    private val liveRefreshJobs = ConcurrentHashMap<IptvConnection, Job>()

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
        val normalizedQuery = query.trim()
        // The query is trimmed first, so "  a " counts as one character; the empty state is still
        // delivered through onUpdate.
        if (normalizedQuery.length < 2) return SearchState().also(onUpdate)

        // Tokens are taken once, before any catalog job starts, so all lookups in this search
        // share one token per cache.
        val liveIndexToken = liveSearchIndexCache.retentionToken()
        val movieIndexToken = movieSearchIndexCache.retentionToken()
        val seriesIndexToken = seriesSearchIndexCache.retentionToken()
        // M3U connections only have a live catalog, so movies and series are never queried or
        // reported as pending.
        val searchableCatalogs = when (connection.type) {
            ConnectionType.DEMO, ConnectionType.XTREAM -> SearchCatalog.entries
            ConnectionType.M3U -> listOf(SearchCatalog.LIVE)
        }
        // Catalog jobs can finish concurrently; the lock keeps the per-catalog lists, current and
        // the order of onUpdate calls consistent.
        val publishMutex = Mutex()
        var livePlaybackMatches = emptyList<PlaybackItem>()
        var moviePlaybackMatches = emptyList<PlaybackItem>()
        var seriesMatchesState = emptyList<SeriesItem>()
        var current = SearchState(
            query = normalizedQuery,
            pendingCatalogs = searchableCatalogs.toSet()
        )

        suspend fun publish(
            source: SearchCatalog,
            playbackMatches: List<PlaybackItem> = emptyList(),
            seriesMatches: List<SeriesItem> = emptyList(),
            failure: Throwable? = null
        ) {
            publishMutex.withLock {
                // A failed catalog keeps its previous matches (empty, since each catalog publishes
                // once) and only records the failure.
                if (failure == null) {
                    when (source) {
                        SearchCatalog.LIVE -> livePlaybackMatches = playbackMatches
                        SearchCatalog.MOVIES -> moviePlaybackMatches = playbackMatches
                        SearchCatalog.SERIES -> seriesMatchesState = seriesMatches
                    }
                }
                // Live items come first, so on a duplicate favoriteKey the live item wins; the cap
                // applies to the combined list, e.g. 250 live plus 100 movie matches gives all 250
                // live and the first 50 movies.
                val combinedPlaybackMatches = (livePlaybackMatches + moviePlaybackMatches)
                    .distinctBy { it.favoriteKey() }
                    .take(SEARCH_RESULT_LIMIT)
                val stableSeriesMatches = seriesMatchesState
                    .distinctBy { it.id }
                    .take(SEARCH_RESULT_LIMIT)
                current = current.copy(
                    playbackMatches = combinedPlaybackMatches,
                    seriesMatches = stableSeriesMatches,
                    pendingCatalogs = current.pendingCatalogs - source,
                    failedCatalogs = if (failure == null) {
                        current.failedCatalogs
                    } else {
                        // Throwables without a message still produce a readable entry.
                        current.failedCatalogs + (source to (failure.message ?: "Catalog unavailable"))
                    }
                )
                onUpdate(current)
            }
        }

        // Publishes the initial state with every catalog pending before any loading starts.
        onUpdate(current)
        // Waits for all catalog jobs, so the returned state is final; each job catches its own
        // failure and reports it instead of cancelling the others.
        coroutineScope {
            searchableCatalogs.forEach { source ->
                launch {
                    runCatching {
                        when (source) {
                            SearchCatalog.LIVE -> {
                                val catalog = liveCatalogForBrowsing(connection, forceRefresh)
                                val index = liveSearchIndexCache.getOrLoad(
                                    key = connection,
                                    catalog = catalog,
                                    token = liveIndexToken,
                                    build = ::buildPlaybackSearchIndex
                                )
                                index.search(normalizedQuery, SEARCH_RESULT_LIMIT)
                            }
                            SearchCatalog.MOVIES -> {
                                // Both the live and movie indexes for this connection are dropped
                                // before the movie catalog is read.
                                if (forceRefresh) {
                                    liveSearchIndexCache.clear(connection)
                                    movieSearchIndexCache.clear(connection)
                                }
                                val catalog = if (connection.type == ConnectionType.DEMO) {
                                    liveCatalogForBrowsing(connection, forceRefresh)
                                } else {
                                    searchIndexLoadLock.withLock {
                                        val cached = readFresh("movies", connection, SearchEntryPolicy.Full)
                                        if (cached != null) {
                                            cached.tracePlaybackRead("search_seed")
                                        } else {
                                            // On a cache miss the catalog comes from
                                            // liveCatalogForBrowsing without forcing a refresh,
                                            // even when forceRefresh is set.
                                            liveCatalogForBrowsing(connection, false)
                                        }
                                    }
                                }
                                // Demo connections report zero items, which keeps the trace lines
                                // below silent for them.
                                val itemCount = if (connection.type == ConnectionType.DEMO) 0 else catalog.items.size
                                searchIndexLoadLock.withLock {
                                    // The cache check, build and store all happen under one lock,
                                    // so two searches cannot build the same movie index at the
                                    // same time.
                                    val cached = movieSearchIndexCache.read(connection, catalog, movieIndexToken)
                                    if (cached != null) {
                                        if (itemCount > 0) {
                                            traceIptvDatabase("movies_index_hit count=${cached.entryCount} items=$itemCount")
                                        }
                                        cached
                                    } else {
                                        val movieCatalog = if (connection.type == ConnectionType.DEMO) {
                                            // The demo movie index is built from up to
                                            // SEARCH_CANDIDATE_LIMIT database rows, yet it is
                                            // cached against the live catalog.
                                            moviesDao.movies(limit = SEARCH_CANDIDATE_LIMIT)
                                                .map { row -> row.movie.toDomain(row.genreIds.toSet()) }
                                        } else {
                                            catalog.items
                                        }
                                        if (connection.type != ConnectionType.DEMO && itemCount > 0) {
                                            traceIptvDatabase("movies_index_build_start count=$itemCount")
                                        }
                                        val built = buildPlaybackSearchIndex(movieCatalog).also { index ->
                                            movieSearchIndexCache.store(
                                                key = connection,
                                                catalog = catalog,
                                                value = index,
                                                token = movieIndexToken
                                            )
                                        }
                                        if (connection.type != ConnectionType.DEMO && itemCount > 0) {
                                            traceIptvDatabase("movies_index_build_end count=${built.entryCount}")
                                        }
                                        built
                                    }
                                }.search(normalizedQuery, SEARCH_RESULT_LIMIT)
                            }
                            SearchCatalog.SERIES -> {
                                val catalog = seriesCatalogForBrowsing(connection, forceRefresh)
                                val index = seriesSearchIndexCache.getOrLoad(
                                    key = connection,
                                    catalog = catalog,
                                    token = seriesIndexToken,
                                    build = ::buildSeriesSearchIndex
                                )
                                index.search(normalizedQuery, SEARCH_RESULT_LIMIT)
                            }
                        }
                    }.onSuccess { matches ->
                        when (source) {
                            SearchCatalog.SERIES -> publish(
                                source = source,
                                seriesMatches = matches.seriesMatches
                            )
                            SearchCatalog.LIVE, SearchCatalog.MOVIES -> publish(
                                source = source,
                                playbackMatches = matches.playbackMatches
                            )
                        }
                    }.onFailure { error ->
                        publish(source = source, failure = error)
                    }
                }
            }
        }
        return current
    }

    /**
     * Checks that a connection is usable: an M3U playlist must load and contain at least one
     * playable stream, an Xtream account must pass the server's validation.
     */
    suspend fun validateConnection(connection: IptvConnection): Result<Unit> = runCatching {
        when (connection.type) {
            ConnectionType.DEMO -> Unit
            ConnectionType.M3U -> {
                // A missing URL or an empty playlist throws inside runCatching and comes back as a
                // failed Result.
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
        // A job is launched before it is registered, so two concurrent callers can both get past
        // this check; putIfAbsent below decides which job survives.
        val current = liveRefreshJobs[connection]
        if (current?.isActive == true) return
        val job = cacheWriteScope.launch {
            try {
                // Refresh failures are swallowed here so they never reach the supervisor scope.
                runCatching { liveCatalogForBrowsing(connection, forceRefresh = true) }
            } finally {
                // Runs on completion or cancellation, so a later call can start a fresh refresh
                // for this connection.
                liveRefreshJobs.remove(connection)
            }
        }
        // If another caller registered first, its job is kept while active and ours is cancelled;
        // a finished leftover entry is overwritten with ours.
        val replaced = liveRefreshJobs.putIfAbsent(connection, job)
        if (replaced != null) {
            if (replaced.isActive) job.cancel() else liveRefreshJobs[connection] = job
        }
    }

    companion object {
        private const val SEARCH_RESULT_LIMIT = 300
        private const val SEARCH_CANDIDATE_LIMIT = 5_000
        /**
         * 10 × 60 × 1000 = 600,000 ms, i.e. ten minutes.
         */
        private const val SEARCH_INDEX_TTL_MS = 10 * 60 * 1000L
    }
}
