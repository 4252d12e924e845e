/*
 * Builds the callback that sets the guide's active column to the schedule;
 * emptyScheduleFocusListener hands it out as a plain function.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class ImmersiveGuideEmptyScheduleFocusAction(
    private val activeColumn: MutableState<ImmersiveGuideColumn>
) : () -> Unit {
    /**
     * Switching is unconditional, even when the schedule is already active.
     */
    override fun invoke() {
        activeColumn.value = ImmersiveGuideColumn.SCHEDULE
    }
}

/**
 * Each call returns a new instance bound to the state it was given.
 */
internal fun emptyScheduleFocusListener(activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    ImmersiveGuideEmptyScheduleFocusAction(activeColumn)
