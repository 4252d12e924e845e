/*
 * Pairs one series with its seasons for serialization; the seasons list is empty when none are
 * given.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class SeriesDetails(
    val series: SeriesItem,
    val seasons: List<SeriesSeason> = emptyList()
)
