/*
 * Layout callback that flags the schedule focus target as attached and ignores the coordinates.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

private class ImmersiveGuideScheduleFocusAttachedC(
    private val scheduleFocusAttached: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Sets true on every call and never clears the flag.
        scheduleFocusAttached.value = true
    }
}
