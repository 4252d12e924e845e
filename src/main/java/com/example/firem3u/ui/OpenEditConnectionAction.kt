package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

import com.example.firem3u.model.IptvConnection

/**
 * Opens the same form as OpenAddConnectionAction but passes the chosen connection as
 * existing.
 */
internal fun OpenEditConnectionAction(screen: MutableState<Screen>): (IptvConnection) -> Unit = { connection ->
    screen.value = Screen.AddConnection(returnTo = Screen.Settings, existing = connection)
}
