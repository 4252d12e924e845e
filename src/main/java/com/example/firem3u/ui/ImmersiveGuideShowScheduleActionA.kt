package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class ImmersiveGuideShowScheduleActionA(
    private val activeColumn: MutableState<ImmersiveGuideColumn>
) : () -> Unit {
    /**
     * Switching is unconditional, even when the schedule is already active.
     */
    override fun invoke() {
        activeColumn.value = ImmersiveGuideColumn.SCHEDULE
    }
}

internal fun clearActiveColumn(activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    ImmersiveGuideShowScheduleActionA(activeColumn)
