/*
 * A no-argument callback that sets the shared screen state to Screen.Home.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class NavigateHome(
    private val screenState: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        screenState.setScreen(Screen.Home)
    }
}
