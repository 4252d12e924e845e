/*
 * Holds a decoded series-info reply: seasons as typed objects, episodes as raw JSON.
 */
package com.example.firem3u.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys decode to an empty season list and null episodes.
 */
@Serializable
data class XtreamSeriesInfoResponse(
    val seasons: List<XtreamSeasonDto> = emptyList(),
    /** Mantido como JSON bruto. */
    val episodes: JsonElement? = null,
)
