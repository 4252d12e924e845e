/*
 * Serves as a focus-change callback for the first content cell. Gaining focus records targetKey,
 * while losing it clears the record only when it still holds targetKey, so a pair stored by
 * another cell survives.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FirstContentFocusChange(
    private val targetKey: Pair<String?, String>,
    private val firstContentFocusedKey: MutableState<Pair<String?, String>?>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        when {
            state.isFocused -> firstContentFocusedKey.value = targetKey
            firstContentFocusedKey.value == targetKey -> firstContentFocusedKey.value = null
        }
    }
}
