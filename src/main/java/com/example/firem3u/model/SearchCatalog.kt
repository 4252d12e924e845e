/*
 * Serializable enum naming three search catalogs: live, movies and series.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
enum class SearchCatalog {
    LIVE,
    MOVIES,
    SERIES,
}
