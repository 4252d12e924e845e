/*
 * Opening Settings from Home first forgets Home's selected shelf and entry, using null and -1 as
 * the empty values, and then calls onOpenSettings.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class OpenSettingsFromHomeAction(
    private val onOpenSettings: () -> Unit,
    private val homeShelfId: MutableState<String?>,
    private val homeEntryIndex: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // The home selection is reset to none before the settings callback runs.
        homeShelfId.value = null
        homeEntryIndex.value = -1
        onOpenSettings()
    }
}
