/*
 * Turns an episode chosen on a series details screen into the Player screen. current must be a
 * SeriesDetail, because invoke casts it with as, which throws for any other screen.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.PlaybackItem

internal class OpenEpisodePlayerAction(
    private val current: Screen,
    private val screen: MutableState<Screen>
) : (PlaybackItem) -> Unit {
    override fun invoke(episode: PlaybackItem) {
        // The Player's return screen is built from current by withEpisodeFocus, tied to the chosen
        // episode.
        screen.value = Screen.Player(episode, (current as Screen.SeriesDetail).withEpisodeFocus(episode))
    }
}
