/*
 * Navigates back to the screen recorded in an AddConnection screen's returnTo.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class ReturnToScreenAction(
    private val current: Screen,
    private val screenState: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // If current is any screen other than Screen.AddConnection, this cast throws
        // ClassCastException.
        screenState.value = (current as Screen.AddConnection).returnTo
    }
}
