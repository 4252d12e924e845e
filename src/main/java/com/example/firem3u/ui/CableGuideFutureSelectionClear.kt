/*
 * Clears the shared future selection by writing null into the MutableState given at construction.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class CableGuideFutureSelectionClear(
    private val futureSelectionState: MutableState<CableGuideFutureSelection?>,
) : () -> Unit {
    override fun invoke() {
        futureSelectionState.value = null
    }
}
