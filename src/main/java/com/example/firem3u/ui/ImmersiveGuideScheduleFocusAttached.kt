/*
 * Provides a layout callback that sets a shared flag to true each time its node is positioned;
 * focusAttachedListener returns it for any Boolean state.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

private class ImmersiveGuideScheduleFocusAttached(
    private val scheduleFocusAttached: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    override fun invoke(coordinates: LayoutCoordinates) {
        scheduleFocusAttached.value = true
    }
}

/**
 * Any Boolean state can be passed, not only the schedule's flag.
 */
internal fun focusAttachedListener(flag: MutableState<Boolean>): (LayoutCoordinates) -> Unit =
    ImmersiveGuideScheduleFocusAttached(flag)
