/*
 * Does the same as the live search, but through the movie search cache.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem

internal suspend fun AppRepository.searchMovieIndex(
    connection: IptvConnection,
    catalog: CatalogState,
    movieIndexToken: Long,
    normalizedQuery: String
): List<PlaybackItem> {
    // This is the same PlaybackSearchIndex type as live search; only the cache and the token
    // differ.
    val index = movieSearchIndexCache.indexFor(
        connection,
        catalog,
        movieIndexToken,
        ::PlaybackSearchIndex
    )
    return index.search(normalizedQuery)
}
