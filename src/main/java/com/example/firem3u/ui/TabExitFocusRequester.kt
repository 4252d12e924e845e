/*
 * Exit handler for a focus group that reads tab at the moment of the move. Moving Up lands on the
 * selected tab's registered requester, while other directions or a missing registration return
 * Default so normal focus search proceeds.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

class TabExitFocusRequester(
    private val focus: SettingsFocusTargets,
    private val tab: MutableState<SettingsTab>,
) : Function1<FocusDirection, FocusRequester> {
    override fun invoke(direction: FocusDirection): FocusRequester {
        // Leaving upwards returns to the selected tab.
        return if (direction == FocusDirection.Up) {
            focus.targets[tab.value.tag] ?: FocusRequester.Default
        } else {
            FocusRequester.Default
        }
    }
}
