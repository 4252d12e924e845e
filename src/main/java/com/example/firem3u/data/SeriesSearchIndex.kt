/*
 * Builds one search document per catalog item when constructed, then answers each query by
 * tokenizing it and passing the tokens to searchDocuments with each document's item and text
 * accessors.
 */
package com.example.firem3u.data

import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem

internal class SeriesSearchIndex(val catalog: SeriesCatalogState) {
    private val documents = catalog.items.map(::SeriesSearchDocument)

    suspend fun search(query: String): List<SeriesItem> = documents.searchDocuments(query.tokens(), SeriesSearchDocument::item, SeriesSearchDocument::searchableText)
}
