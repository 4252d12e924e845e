/*
 * Serializable season holding an id, a name and its episode playback items.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class SeriesSeason(
    val id: String,
    val name: String,
    val episodes: List<PlaybackItem>
)
