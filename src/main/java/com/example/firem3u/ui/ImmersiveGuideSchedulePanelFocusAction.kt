/*
 * Builds the callback that sets the guide's active column to the schedule;
 * schedulePanelFocusListener returns it as a plain function.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class ImmersiveGuideSchedulePanelFocusAction(
    private val activeColumn: MutableState<ImmersiveGuideColumn>
) : () -> Unit {
    /**
     * Switches to the schedule column without touching the window start.
     */
    override fun invoke() {
        activeColumn.value = ImmersiveGuideColumn.SCHEDULE
    }
}

/**
 * Each call returns a new instance bound to the state it was given.
 */
internal fun schedulePanelFocusListener(activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    ImmersiveGuideSchedulePanelFocusAction(activeColumn)
