package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppRepository(
    private val xtreamApi: XtreamApi = XtreamApi(),
    private val catalogDiskCache: CatalogDiskCache? = null
) {
    private val liveBrowseCache = ConcurrentHashMap<IptvConnection, CatalogState>()

    private val liveBrowseLocks = ConcurrentHashMap<IptvConnection, Mutex>()

    companion object

    suspend fun movieCatalogForBrowsing(
        connection: IptvConnection,
        forceRefresh: Boolean = false
    ): CatalogState = movieCatalog(connection, forceRefresh)

    suspend fun liveCatalogCategory(
        connection: IptvConnection,
        categoryId: String
    ): CatalogState {
        if (categoryId == ALL_CATEGORY_ID) {
            return liveCatalog(connection, forceRefresh = false)
        }
        // Skips the lock when the category is already loaded.
        val cached = liveCatalogForBrowsing(connection, forceRefresh = false)
        if (cached.isComplete || cached.loadedCategoryIds.contains(categoryId)) {
            return cached
        }
        // Loads for one connection run one at a time. The cache is read again under the lock
        // because another caller may have merged this category while this one waited.
        return lockFor(liveBrowseLocks, connection).withLock {
            val beforeLoad = liveBrowseCache[connection] ?: cached
            if (beforeLoad.isComplete || beforeLoad.loadedCategoryIds.contains(categoryId)) {
                return@withLock beforeLoad
            }

            // Cancellation is rethrown rather than swallowed into the full-catalog fallback.
            val updated = runCatching {
                // Items whose category id is unknown get a null name.
                val categoryNames = beforeLoad.categories.associateBy { it.id }
                val categoryItems = xtreamApi.loadLiveStreams(connection, categoryId)
                    .map {
                        it.copy(
                            connectionId = connection.id,
                            categoryName = categoryNames[it.categoryId]?.name
                        )
                    }
                beforeLoad.mergeCategory(categoryId, categoryItems)
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // A failed category request falls back to the full live catalog.
                liveCatalog(connection, forceRefresh = false)
            }

            liveBrowseCache[connection] = updated
            // Only a complete catalog is written to disk; a partial merge stays in memory.
            if (updated.isComplete) {
                catalogDiskCache?.write(connection, updated)
            }
            updated
        }
    }
}
