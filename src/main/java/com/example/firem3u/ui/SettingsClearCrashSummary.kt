/*
 * Clears stored diagnostics through AppDiagnostics and sets the crash summary state to null. It
 * then requests focus on the current tab, using the tab's tag as the focus key.
 */
package com.example.firem3u.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.firem3u.data.AppDiagnostics

private class SettingsClearCrashSummary(
    private val context: Context,
    private val crashSummary: MutableState<String?>,
    private val tab: MutableState<SettingsTab>,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        AppDiagnostics.clear(context)
        crashSummary.value = null
        pendingFocus.value = tab.value.tag
    }
}
