package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class OpenAddConnectionAction(
    private val screen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Opens a fresh AddConnection screen that returns to the screen it was opened from.
     */
    override fun invoke(): Unit = screen.setScreen(Screen.AddConnection(returnTo = screen.value))
}
