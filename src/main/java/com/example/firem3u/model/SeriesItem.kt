/*
 * Holds one series entry as an immutable value; only its identity, source, category, poster and
 * language lists are kept when it is serialized.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SeriesItem(
    val id: String,
    val title: String,
    val sourceConnectionId: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val posterUrl: String? = null,
    @Transient val backdropUrl: String? = null,
    @Transient val genres: List<String> = emptyList(),
    @Transient val releaseYear: Int? = null,
    @Transient val rating: Double? = null,
    @Transient val plot: String? = null,
    @Transient val addedAtMs: Long? = null,
    @Transient val language: String? = null,
    val audioLanguages: List<String> = emptyList(),
    val subtitleLanguages: List<String> = emptyList(),
)
