/*
 * Effect disposal that cancels the long-press job held in shared state, if there is one, when the
 * effect leaves composition.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DpadHoldActionDisposable(
    private val longPressJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        longPressJob.value?.cancel()
    }
}
