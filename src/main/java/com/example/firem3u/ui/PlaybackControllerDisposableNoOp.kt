/*
 * DisposableEffectResult whose dispose does nothing, for effects that need no teardown.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackControllerDisposableNoOp : DisposableEffectResult {
    override fun dispose() = Unit
}
