/*
 * Cleanup returned from a disposable effect: on disposal it calls the focus callback with null.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult

private class OnCurrentFocusReadyDisposable(
    private val onCurrentFocusReady: (Any?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onCurrentFocusReady(null)
    }
}
