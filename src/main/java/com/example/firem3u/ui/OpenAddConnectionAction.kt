package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class OpenAddConnectionAction(
    private val screen: MutableState<Screen>,
) : () -> Unit {
    /**
     * Opens a fresh AddConnection screen with default arguments each time.
     */
    override fun invoke(): Unit = setScreen(screen, Screen.AddConnection())
}
