/*
 * Waits the platform long-press timeout, then fires the long-click callback if the key is still
 * held.
 */
package com.example.firem3u.ui

import android.view.ViewConfiguration
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dpadHoldLongPress(
    onLongClick: () -> Unit,
    keyDown: MutableState<Boolean>,
    longPressHandled: MutableState<Boolean>,
) {
    delay(ViewConfiguration.getLongPressTimeout().toLong())
    // The handled flag keeps one held press from firing the long click twice.
    if (keyDown.value && !longPressHandled.value) {
        longPressHandled.value = true
        onLongClick()
    }
}
