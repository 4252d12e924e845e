/*
 * Callback that moves the open player to another episode by replacing the screen state with a copy
 * of the current Player screen.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem

internal class SwitchEpisodeAction(
    private val current: Screen,
    private val screen: MutableState<Screen>,
) : (PlaybackItem) -> Unit {

    override fun invoke(episode: PlaybackItem) {
        // current must be a Screen.Player, since the cast throws ClassCastException otherwise; the
        // cast also smart-casts current for the returnTo reads below.
        val player = current as Screen.Player
        // Only a SeriesDetail return target gets the episode focus. Any other returnTo is kept,
        // and reuseCurrentPlayback is cleared.
        screen.value = player.copy(
            item = episode,
            returnTo = (current.returnTo as? Screen.SeriesDetail)
                ?.withEpisodeFocus(episode)
                ?: current.returnTo,
            reuseCurrentPlayback = false,
        )
    }
}
