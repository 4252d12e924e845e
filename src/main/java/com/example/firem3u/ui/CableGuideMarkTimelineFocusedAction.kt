/*
 * Flags that the timeline has taken focus; this action only ever sets the flag to true.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CableGuideMarkTimelineFocusedAction(
    private val timelineFocusAttached: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        timelineFocusAttached.value = true
    }
}
