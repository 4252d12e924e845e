/*
 * Fetches the given URL and parses it as an M3U catalog, sending the repository's playlist user
 * agent.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadM3U(url: String): CatalogState {
    return URL(url).parseM3UWithTimeouts(
        userAgent = AppRepository.PLAYLIST_USER_AGENT
    )
}
