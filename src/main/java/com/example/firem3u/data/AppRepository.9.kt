package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.Category
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class AppRepository(
    private val xtreamApi: XtreamApi = XtreamApi(),
    private val catalogDiskCache: CatalogDiskCache? = null
) {
    private val seriesCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val seriesBrowseCache = ConcurrentHashMap<IptvConnection, SeriesCatalogState>()
    private val staleSeriesConnections = Collections.newSetFromMap(ConcurrentHashMap<IptvConnection, Boolean>())

    private suspend fun cachedSeriesCatalog(connection: IptvConnection): SeriesCatalogState? {
        val diskCache = catalogDiskCache ?: return null
        // Expiry is ignored so a stale catalog can be shown at once; expiry is handled below by
        // marking the connection stale and scheduling a refresh.
        val entry = diskCache.readSeriesEntry(connection, ignoreExpiry = true) ?: return null
        val compactCatalog = compactForSeriesBrowsing(entry.value)
        seriesBrowseCache[connection] = compactCatalog
        // The browse cache always takes the disk copy, but seriesCache only takes it when the copy
        // is complete.
        if (compactCatalog.isComplete()) seriesCache[connection] = compactCatalog
        if (entry.isExpired()) {
            staleSeriesConnections += connection
            scheduleSeriesRefresh(connection)
        }
        return compactCatalog
    }

    private suspend fun buildLiveBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): CatalogState {
        // If category ids repeat, the last one wins. An item whose category is not listed gets a
        // null categoryName.
        val categoryNames = categories.associateBy { category -> category.id }
        val channels = xtreamApi.loadLiveStreams(connection, categoryId)
            .map { it.copy(connectionId = connection.id, categoryName = categoryNames[it.categoryId]?.name) }
        return CatalogState(
            categories.withAll(), channels, setOf(categoryId),
            providerIgnoredCategory(channels, categoryId)
        )
    }

    private suspend fun buildMovieBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): CatalogState {
        val categoryNames = categories.associateBy { category -> category.id }
        val movies = xtreamApi.loadVodStreams(connection, categoryId)
            .map { it.copy(connectionId = connection.id, categoryName = categoryNames[it.categoryId]?.name) }
        return CatalogState(
            categories.withAll(), movies, setOf(categoryId),
            providerIgnoredCategory(movies, categoryId)
        )
    }

    private suspend fun recoverMovieCategories(
        connection: IptvConnection,
        categories: List<Category>,
        fullResponse: List<PlaybackItem>
    ): List<PlaybackItem> {
        val representedCategories = fullResponse.mapNotNull { it.categoryId }.toSet()
        // Only recover when the response covers a single one of several known categories.
        if (categories.size < 2 || representedCategories.size != 1) return fullResponse

        val missingCategories = categories.filterNot { it.id in representedCategories }
        // At most 4 category requests run at once. With 10 known categories and only one in the
        // response, 9 requests are queued.
        val requests = Semaphore(permits = 4)
        // coroutineScope means one failed request cancels the rest and the error propagates, so
        // nothing partial is returned.
        val recovered = coroutineScope {
            missingCategories.map { category ->
                async {
                    requests.withPermit {
                        // Each recovered item is stamped with the category it was requested for,
                        // whatever category the provider reported.
                        xtreamApi.loadVodStreams(connection, category.id)
                            .map { it.copy(categoryId = category.id) }
                    }
                }
            }.awaitAll().flatten()
        }
        // distinctBy keeps the first occurrence, so items from the full response win over
        // recovered duplicates with the same id.
        return (fullResponse + recovered).distinctBy { it.id }
    }

    private suspend fun buildSeriesBrowseState(
        connection: IptvConnection,
        categories: List<Category>,
        categoryId: String
    ): SeriesCatalogState {
        val categoryNames = categories.associateBy { category -> category.id }
        val series = xtreamApi.loadSeriesStreams(connection, categoryId)
            .map { it.copy(
                connectionId = connection.id,
                categoryName = categoryNames[it.categoryId]?.name
            ) }
        return SeriesCatalogState(
            categories.withAll(), series, setOf(categoryId),
            providerIgnoredSeriesCategory(series, categoryId)
        )
    }

    private suspend fun loadM3U(url: String): CatalogState = withContext(Dispatchers.IO) {
        loadM3UCatalog(url)
    }

    private fun List<Category>.withAll(): List<Category> =
        if (isEmpty()) emptyList() else listOf(Category("all", "All")) + this

    companion object
}
