package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the add-connection form without a source connection and sets its return screen to
 * Settings.
 */
internal fun OpenAddConnectionAction(screen: MutableState<Screen>): () -> Unit = {
    screen.value = Screen.AddConnection(returnTo = Screen.Settings)
}
