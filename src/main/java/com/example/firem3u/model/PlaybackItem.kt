package com.example.firem3u.model

/**
 * A playable item.
 */
@kotlinx.serialization.Serializable
data class PlaybackItem(
    val id: String,
    val title: String,
    val url: String,
    val sourceConnectionId: String? = null,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val originRegion: String? = null,
    val restrictionRegion: String? = null,
    val isRegionRestricted: Boolean = false,
    val posterUrl: String? = null,
    @kotlinx.serialization.Transient
    val backdropUrl: String? = null,
    @kotlinx.serialization.Transient
    val genres: List<String> = emptyList(),
    @kotlinx.serialization.Transient
    val releaseYear: Int? = null,
    @kotlinx.serialization.Transient
    val rating: Double? = null,
    @kotlinx.serialization.Transient
    val plot: String? = null,
    @kotlinx.serialization.Transient
    val durationMs: Long? = null,
    @kotlinx.serialization.Transient
    val addedAtMs: Long? = null,
    @kotlinx.serialization.Transient
    val language: String? = null,
    val audioLanguages: List<String> = emptyList(),
    val subtitleLanguages: List<String> = emptyList(),
    val seriesId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val isLive: Boolean,
    val headers: Map<String, String> = emptyMap(),
    val epg: EpgNowNext? = null
)
