/*
 * Points pending focus at the current tab's tag before running the restore callback, so the focus
 * request is already recorded when the callback runs.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsRestoreHiddenAction(
    private val onRestoreHidden: () -> Unit,
    private val tab: MutableState<SettingsTab>,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingFocus.value = tab.value.tag
        onRestoreHidden()
    }
}
