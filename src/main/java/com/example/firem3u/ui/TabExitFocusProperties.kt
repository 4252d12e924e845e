/*
 * Focus-properties block that installs a new TabExitFocusRequester as the exit handler, so leaving
 * this focus group is resolved against the currently selected settings tab.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties

class TabExitFocusProperties(
    private val focus: SettingsFocusTargets,
    private val tab: MutableState<SettingsTab>,
) : Function1<FocusProperties, Unit> {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.exit = TabExitFocusRequester(focus, tab)
    }
}
