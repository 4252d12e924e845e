/*
 * Holds an episode's optional image field, decoded from XtreamEpisodeDto.info.
 */
package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamEpisodeInfoDto(
    @SerialName("movie_image") val movieImage: String? = null,
)
