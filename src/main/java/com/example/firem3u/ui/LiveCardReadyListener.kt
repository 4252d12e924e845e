/*
 * Layout callback that sets the ready flag to true on every placement and never resets it to
 * false.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal class LiveCardReadyListener(
    private val liveCardReady: MutableState<Boolean>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        liveCardReady.value = true
    }
}
