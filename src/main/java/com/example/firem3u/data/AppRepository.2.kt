package com.example.firem3u.data

import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.SeriesItem
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class AppRepository(
    private val xtreamApi: XtreamApi = XtreamApi(),
    private val catalogDiskCache: CatalogDiskCache? = null
) {
    private val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesDetailsCache = ConcurrentHashMap<Pair<IptvConnection, String>, SeriesDetails>()
    /**
     * Shared by all liveEpg calls, so at most 4 schedule requests are in flight across the
     * repository.
     */
    private val rowEpgRequests = Semaphore(4)
    private val staleSeriesConnections = ConcurrentHashMap.newKeySet<IptvConnection>()
    /**
     * One mutex per connection, so different connections load in parallel while the same
     * connection loads once at a time.
     */
    private val seriesLoadLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    suspend fun seriesCatalog(
        connection: IptvConnection,
        forceRefresh: Boolean
    ): SeriesCatalogState {
        if (!forceRefresh) {
            seriesCache[connection]?.let { cached ->
                if (connection in staleSeriesConnections && cached.items.size <= 20000) {
                    scheduleSeriesRefresh(connection)
                }
                return cached
            }
        }

        // Taken before the lock so a forced refresh can tell whether another caller replaced the
        // entry while this one waited.
        val monitorBeforeLock = seriesCache[connection]
        return lockFor(seriesLoadLocks, connection).withLock {
            val cacheedAfterLock = seriesCache[connection]
            // A normal load takes any entry present after the lock. A forced refresh takes it only
            // if it is a different instance from the snapshot, so concurrent forced refreshes
            // share one load.
            if (cacheedAfterLock != null && (!forceRefresh || cacheedAfterLock !== monitorBeforeLock)) {
                return@withLock cacheedAfterLock
            }

            if (!forceRefresh && connection.type == ConnectionType.XTREAM && catalogDiskCache != null) {
                val cached = catalogDiskCache.readSeriesEntry(connection, true)
                if (cached != null) {
                    // Fully hydrated cache → serve from full cache
                    if (cached.value.isComplete) {
                        val serviceState = compactForSeriesBrowsing(cached.value)
                        seriesCache[connection] = serviceState
                        seriesBrowseCache[connection] = serviceState
                        // The expired entry is still served and refreshed in the background, with
                        // the same 20000-item limit.
                        if (cached.isExpired) {
                            if (serviceState.items.size <= 20000) {
                                staleSeriesConnections += connection
                                scheduleSeriesRefresh(connection)
                            }
                        }
                        return@withLock serviceState
                    }
                    // Lightweight cache → seed browse cache
                    seriesBrowseCache[connection] = compactForSeriesBrowsing(cached.value)
                }
            }

            // Build/refresh on the default dispatcher
            withContext(Dispatchers.Default) {
                loadSeriesCatalog(connection, forceRefresh)
            }
        }
    }

    suspend fun seriesDetails(
        connection: IptvConnection,
        series: SeriesItem,
        forceRefresh: Boolean = false
    ): SeriesDetails {
        // Details are cached per connection and series id.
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

    suspend fun liveEpg(connection: IptvConnection, item: PlaybackItem): EpgNowNext? {
        if (connection.type != ConnectionType.XTREAM || !item.isLive) return null
        val streamId = item.id.removePrefix("live:").toIntOrNull() ?: return null
        return rowEpgRequests.withPermit {
            xtreamApi.loadLiveSchedule(connection, streamId)
        }
    }

    suspend fun liveEpgGrid(
        connection: IptvConnection,
        items: List<PlaybackItem>,
        channelLimit: Int = 80
    ): EpgGridState {
        val liveItems = items.filter { it.isLive }
        // A negative limit counts as 0. With limit 80 and 30 live items, the grid gets 30 rows but
        // visibleRowCount is 80.
        val requestedRows = channelLimit.coerceAtLeast(0)
        val visibleItems = liveItems.take(requestedRows)
        if (connection.type == ConnectionType.DEMO) return DemoCatalog.liveEpgGrid(items, requestedRows)
        if (connection.type != ConnectionType.XTREAM) {
            return EpgGridState(
                rows = visibleItems.map { EpgGridRow(channel = it) },
                totalLiveChannels = liveItems.size,
                visibleRowCount = requestedRows
            )
        }

        // Created per call, so the limit of 6 applies to this grid only and not across concurrent
        // grids.
        val gridRequests = Semaphore(6)
        val rows = coroutineScope {
            visibleItems.map { item ->
                async {
                    // An id like "live:123" yields 123. A non-numeric id gives a row with no
                    // schedule instead of failing the whole grid.
                    val streamId = item.id.removePrefix("live:").toIntOrNull()
                    val info = streamId?.let {
                        gridRequests.withPermit {
                            xtreamApi.loadLiveSchedule(connection, it)
                        }
                    }
                    EpgGridRow(item, info)
                }
            }.awaitAll()
        }
        return EpgGridState(
            rows = rows,
            totalLiveChannels = liveItems.size,
            visibleRowCount = requestedRows
        )
    }

}
