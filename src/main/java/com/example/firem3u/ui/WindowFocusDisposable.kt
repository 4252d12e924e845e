/*
 * Disposal result that unregisters a window-focus listener from the view's tree observer when the
 * Compose effect leaves.
 */
package com.example.firem3u.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class WindowFocusDisposable(
    private val hostView: View,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {

    override fun dispose() {
        // A dead observer throws on removal, so removal is skipped once isAlive is false.
        if (hostView.viewTreeObserver.isAlive) {
            hostView.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
    }
}
