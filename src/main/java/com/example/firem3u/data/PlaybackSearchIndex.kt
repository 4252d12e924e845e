/*
 * Builds one search document per catalog item up front, then answers each query by tokenizing it
 * and matching against every document's text.
 */
package com.example.firem3u.data

import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.PlaybackItem

internal class PlaybackSearchIndex(val catalog: CatalogState) {
    /**
     * Built once at construction so every search reuses the same documents.
     */
    private val documents = catalog.items.map(::PlaybackSearchDocument)

    suspend fun search(query: String): List<PlaybackItem> =
        documents.searchDocuments(query.tokens(), PlaybackSearchDocument::item, PlaybackSearchDocument::searchableText)
}
