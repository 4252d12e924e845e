/*
 * Decodes one episode entry with kotlinx.serialization, mapping the snake_case JSON keys onto the
 * properties.
 */
package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id is required. id, season and episode number are raw JsonElement values, so a JSON string
 * or number decodes without error.
 */
@Serializable
data class XtreamEpisodeDto(
    val id: JsonElement,
    val title: String? = null,
    val season: JsonElement? = null,
    @SerialName("episode_num") val episodeNumber: JsonElement? = null,
    @SerialName("container_extension") val extension: String? = null,
    val info: XtreamEpisodeInfoDto? = null,
)
