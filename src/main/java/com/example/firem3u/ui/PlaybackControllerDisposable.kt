/*
 * Teardown for a Compose DisposableEffect that holds a pending MediaController. Disposing raises
 * the shared disposed flag, clears the state holding the controller, then lets go of the future,
 * in that order.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

internal class PlaybackControllerDisposable(
    private val disposed: Ref.BooleanRef,
    private val controllerFuture: ListenableFuture<MediaController>,
    private val controllerDelegate: MutableState<MediaController?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        controllerDelegate.value = null
        // Cancels the future if it is still pending, or releases the controller it already
        // produced.
        MediaController.releaseFuture(controllerFuture)
    }
}
