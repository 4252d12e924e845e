/*
 * Records that the dialog was opened from "settings-clear-recent" and sets the pending
 * clear-history flag. It then points pending focus at the dialog's cancel button.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsClearHistoryRequest(
    private val dialogOrigin: MutableState<String?>,
    private val pendingClearHistory: MutableState<Boolean>,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dialogOrigin.value = "settings-clear-recent"
        pendingClearHistory.value = true
        pendingFocus.value = "settings-history-dialog-cancel"
    }
}
