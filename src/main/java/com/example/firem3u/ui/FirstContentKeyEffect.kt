/*
 * Builds the disposal half of a DisposableEffect for the first content cell, registering nothing
 * on entry.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class FirstContentKeyEffect(
    private val targetKey: Pair<String?, String>,
    private val firstContentAttachedKey: MutableState<Pair<String?, String>?>,
    private val firstContentFocusedKey: MutableState<Pair<String?, String>?>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each shared record is cleared only if it still equals targetKey, so a record another first
     * cell already wrote is left in place. The two checks are independent, so either or both may
     * be cleared.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose {
        if (firstContentAttachedKey.value == targetKey) firstContentAttachedKey.value = null
        if (firstContentFocusedKey.value == targetKey) firstContentFocusedKey.value = null
    }
}
