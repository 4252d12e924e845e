/*
 * Loads the live-TV catalog for a connection from demo data, an M3U playlist or the Xtream API. A
 * successful load is written to disk (except demo), stored in the live and browse caches, and
 * clears that connection's search index and stale mark. A failed, non-forced load may fall back to
 * a complete disk copy; otherwise the error is rethrown.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import java.util.concurrent.CancellationException

internal suspend fun AppRepository.loadLiveCatalog(
    connection: IptvConnection,
    forceRefresh: Boolean,
): CatalogState {
        val refreshed = runCatching { fetchLiveCatalog(connection) }
        if (refreshed.isSuccess) {
            // Xtream streams already carry the connection id from fetchLiveCatalog, so only other
            // types need withSource.
            val catalog = if (connection.type == ConnectionType.XTREAM) {
                refreshed.getOrThrow()
            } else {
                refreshed.getOrThrow().withSource(connection.id)
            }
            if (connection.type != ConnectionType.DEMO) catalogDiskCache?.write(connection, catalog)
            liveCache[connection] = catalog
            liveBrowseCache[connection] = catalog
            liveSearchIndexCache.remove(connection)
            staleLiveConnections.remove(connection)
            return catalog
        }
        val refreshError = refreshed.exceptionOrNull()!!
        // runCatching also catches cancellation, so it is rethrown here to keep coroutine
        // cancellation working.
        if (refreshError is CancellationException) throw refreshError
        if (forceRefresh) throw refreshError
        // Fall back to a possibly stale disk copy when the network load fails
        val diskCache = catalogDiskCache ?: throw refreshError
        val cached = diskCache.read(connection, true)
        if (cached != null && cached.isComplete) {
            // A disk fallback fills only liveCache, leaving the browse cache and stale mark
            // unchanged.
            liveCache[connection] = cached
            return cached
        }
        throw refreshError
}

private suspend fun AppRepository.fetchLiveCatalog(connection: IptvConnection): CatalogState = when (connection.type) {
    ConnectionType.DEMO -> DemoCatalog.liveCatalog()
    ConnectionType.M3U -> loadM3U(requireNotNull(connection.m3uUrl) { "M3U URL is required" })
    ConnectionType.XTREAM -> {
        val categories = xtreamApi.loadLiveCategories(connection)
        val byId = categories.associateBy { it.id }
        val streams = xtreamApi.loadLiveStreams(connection, false).map {
            // Category names are looked up by id, and a stream with an unknown category id keeps a
            // null name.
            it.copy(sourceConnectionId = connection.id, categoryName = byId[it.categoryId]?.name)
        }
        CatalogState(categories.withAll(), streams)
    }
}
