/*
 * Gets an index from the series search cache for this connection, series catalog and token, then
 * returns the series items it finds for the query.
 */
package com.example.firem3u.data

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem

internal suspend fun AppRepository.searchSeriesIndex(
    connection: IptvConnection,
    catalog: SeriesCatalogState,
    seriesIndexToken: Long,
    normalizedQuery: String
): List<SeriesItem> {
    // Here indexFor gets ::SeriesSearchIndex, so results are SeriesItem rather than PlaybackItem.
    val index = seriesSearchIndexCache.indexFor(
        connection,
        catalog,
        seriesIndexToken,
        ::SeriesSearchIndex
    )
    return index.search(normalizedQuery)
}
