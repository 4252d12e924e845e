/*
 * Switches to the player screen for the given item, always pairing it with Screen.Home rather than
 * the current screen.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.PlaybackItem

internal class OpenPlayerAction(
    private val screen: MutableState<Screen>,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem): Unit = screen.setScreen(Screen.Player(item, Screen.Home))
}
