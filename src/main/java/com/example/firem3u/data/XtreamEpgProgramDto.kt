package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One EPG listing as the provider sends it; title and description may be Base64. The timestamps
 * and the now-playing flag stay raw JsonElement, since providers send them as strings or numbers.
 */
@Serializable
data class XtreamEpgProgramDto(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerialName("start_timestamp") val startTimestamp: JsonElement? = null,
    @SerialName("stop_timestamp") val stopTimestamp: JsonElement? = null,
    @SerialName("now_playing") val nowPlaying: JsonElement? = null,
)
