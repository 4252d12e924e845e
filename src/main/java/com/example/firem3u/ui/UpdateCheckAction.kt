/*
 * One callback serves as both check and install. It starts the update when the current state
 * reports one available, and otherwise requests a fresh check.
 */
package com.example.firem3u.ui

import android.content.Context

import androidx.compose.runtime.State

import com.example.firem3u.data.UpdateManager
import com.example.firem3u.data.UpdateUiState

internal class UpdateCheckAction(
    private val updateManager: UpdateManager,
    private val context: Context,
    private val updateState: State<UpdateUiState>,
) : () -> Unit {
    override fun invoke() {
        if (updateState.value.updateAvailable) updateManager.startUpdate(context) else updateManager.checkForUpdates()
    }
}
