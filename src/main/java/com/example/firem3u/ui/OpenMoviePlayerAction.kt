/*
 * Switches the shared screen state to the player for the given item, with Screen.Movies as its
 * second argument.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

internal class OpenMoviePlayerAction(
    private val screen: androidx.compose.runtime.MutableState<Screen>
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        screen.value = Screen.Player(item, Screen.Movies)
    }
}
