/*
 * Requests focus on the right-side target once per frame while a right move is pending.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun pendingRightFocusLoop(
    rightFocusTargetFocused: Boolean,
    rightFocusRequester: FocusRequester?,
    pendingRightFocus: androidx.compose.runtime.MutableState<Boolean>
) {
    // rightFocusTargetFocused is fixed at call time, so only clearing pendingRightFocus or
    // cancelling the coroutine ends this loop.
    while (pendingRightFocus.value && !rightFocusTargetFocused) {
        rightFocusRequester?.requestFocus()
        withFrameNanos(FrameNanosCallback)
    }
}
