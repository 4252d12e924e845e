/*
 * Sets the screen to Screen.Player for the given item, passing Screen.Search as the player's
 * second argument.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.PlaybackItem

internal class OpenPlayerFromSearch(
    private val screenState: MutableState<Screen>,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        screenState.setScreen(Screen.Player(item, Screen.Search))
    }
}
