/*
 * Gets an index from the repository's live search cache for this connection, catalog and token,
 * then returns the playback items that index finds for the query.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

internal suspend fun AppRepository.searchLiveIndex(
    connection: IptvConnection,
    catalog: CatalogState,
    liveIndexToken: Long,
    normalizedQuery: String
): List<PlaybackItem> {
    // The constructor reference gives indexFor a way to build a PlaybackSearchIndex.
    val index = liveSearchIndexCache.indexFor(
        connection,
        catalog,
        liveIndexToken,
        ::PlaybackSearchIndex
    )
    return index.search(normalizedQuery)
}
