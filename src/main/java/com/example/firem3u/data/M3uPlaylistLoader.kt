package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import kotlinx.coroutines.coroutineScope

/** Fetches an M3U playlist by URL and parses it into a live catalog. */
class M3uPlaylistLoader {
    suspend fun loadM3UCatalog(url: String): CatalogState = coroutineScope { loadM3U(url) }
}
