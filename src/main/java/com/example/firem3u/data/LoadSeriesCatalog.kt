/*
 * Builds the series catalog for one connection according to its type, stores a successful result
 * in the repository's memory caches, and also writes it to the disk cache for Xtream. If an Xtream
 * load fails, it falls back to an expired but complete disk copy. Demo and M3U results are stamped
 * with the connection id as a whole. Xtream items get the id one by one, and the Xtream catalog is
 * compacted before caching.
 */
package com.example.firem3u.data

import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import java.util.concurrent.CancellationException

internal suspend fun AppRepository.loadSeriesCatalog(
    connection: IptvConnection,
    forceRefresh: Boolean
): SeriesCatalogState = SeriesCatalogLoader(connection, this, forceRefresh)()

    /**
     * runCatching catches everything, including cancellation, so all errors land in getOrElse,
     * which rethrows cancellation.
     */
    private class SeriesCatalogLoader(private val connection: IptvConnection, private val repository: AppRepository, private val forceRefresh: Boolean) { suspend operator fun invoke() = runCatching {
        when (connection.type) {
            ConnectionType.DEMO -> DemoCatalog.seriesCatalog()
            ConnectionType.XTREAM -> {
                val categories = repository.xtreamApi.loadSeriesCategories(connection)
                // Keys are category ids mapped to whole category objects. An item whose categoryId
                // matches none gets a null categoryName.
                val categoryNameById = categories.associateBy { it.id }
                val items = repository.xtreamApi.loadSeriesStreams(
                    connection,
                    fetchDetails = false
                ).map { item ->
                    val category = categoryNameById[item.categoryId]
                    item.copy(
                        sourceConnectionId = connection.id,
                        categoryName = category?.name
                    )
                }
                SeriesCatalogState(
                    categories = categories.withAll(),
                    items = items
                )
            }

            ConnectionType.M3U -> SeriesCatalogState()
        }.let { state ->
            if (connection.type != ConnectionType.XTREAM) state.withSource(connection.id) else state
        }
            .let { catalog ->
                if (connection.type == ConnectionType.XTREAM) catalog.compactForSeriesBrowsing() else catalog
            }
    }.onSuccess { catalog ->
        if (connection.type == ConnectionType.XTREAM) {
            repository.catalogDiskCache?.writeSeries(connection, catalog)
        }
        repository.seriesCache[connection] = catalog
        repository.seriesBrowseCache[connection] = catalog
        // Clearing the search index and stale marker means no index built from an older catalog
        // outlives this result.
        repository.seriesSearchIndexCache.remove(connection)
        repository.staleSeriesConnections.remove(connection)
    }.getOrElse { error ->
        if (error is CancellationException || forceRefresh || connection.type != ConnectionType.XTREAM) return@getOrElse throw error
        val cached = repository.catalogDiskCache?.readSeries(connection, allowExpired = true)
        // A missing cache or an incomplete copy rethrows the original error.
        if (cached?.isComplete != true) throw error
        // The fallback fills only seriesCache. The browse cache, search index and stale marker are
        // left as they were.
        cached.compactForSeriesBrowsing()
            .also { repository.seriesCache[connection] = it }
    }
    }
