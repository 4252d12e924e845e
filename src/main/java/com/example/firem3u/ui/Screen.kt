/*
 * Serializable navigation destinations: plain screens are data objects, and screens needing input
 * are data classes whose returnTo holds another Screen, so one destination can carry the one it
 * came from.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import kotlinx.serialization.Serializable

@Serializable
sealed interface Screen {
    @Serializable
    data object Home : Screen

    @Serializable
    data object Search : Screen

    @Serializable
    data object Live : Screen

    @Serializable
    data object Movies : Screen

    @Serializable
    data object Series : Screen

    @Serializable
    data class SeriesDetail(
        val details: SeriesDetails,
        val returnTo: Screen = Series,
        val focusEpisodeKey: String? = null,
        val focusSeasonId: String? = null
    ) : Screen

    @Serializable
    data object EpgGrid : Screen

    @Serializable
    data object Recent : Screen

    @Serializable
    data object Favorites : Screen

    @Serializable
    data object Settings : Screen

    /**
     * Every property type here, including IptvConnection, must itself have a kotlinx serializer.
     */
    @Serializable
    data class AddConnection(
        val returnTo: Screen = Home,
        val existing: IptvConnection? = null
    ) : Screen

    /**
     * Unlike the other returnTo fields, this one has no default, so each Player must name its
     * origin.
     */
    @Serializable
    data class Player(
        val item: PlaybackItem,
        val returnTo: Screen,
        val reuseCurrentPlayback: Boolean = false
    ) : Screen
}
