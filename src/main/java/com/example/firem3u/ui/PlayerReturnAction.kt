/*
 * Leaves the player by setting the screen state to the destination stored in the Player screen's
 * returnTo; current must be a Screen.Player.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class PlayerReturnAction(
    private val current: Screen,
    private val screen: MutableState<Screen>,
) : () -> Unit {

    override fun invoke() {
        screen.value = (current as Screen.Player).returnTo
    }
}
