/*
 * Holds a no-argument callback that sets the guide's active column to the schedule.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class ImmersiveGuideShowScheduleAction(
    private val activeColumn: MutableState<ImmersiveGuideColumn>
) : () -> Unit {
    /**
     * Only the column changes; time and program state stay as they are.
     */
    override fun invoke() {
        activeColumn.value = ImmersiveGuideColumn.SCHEDULE
    }
}
