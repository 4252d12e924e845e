package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A season entry of get_series_info; only its number and name are read (the season's title in
 * the details).
 */
@Serializable
data class XtreamSeasonDto(
    @SerialName("season_number") val seasonNumber: JsonElement? = null,
    val name: String? = null,
)
