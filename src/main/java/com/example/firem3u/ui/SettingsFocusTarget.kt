package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

/**
 * Registers a requester for [key] in [focus] while the control is shown and enabled, and reports the key to
 * [rememberFocus] when the control takes focus.
 */
@Composable
internal fun Modifier.settingsFocusTarget(
    focus: SettingsFocusTargets,
    key: String,
    enabled: Boolean = true,
    rememberFocus: (String) -> Unit,
): Modifier {
    val requester = remember(focus, key) { FocusRequester() }
    DisposableEffect(focus, key, enabled) {
        if (enabled) focus.targets[key] = requester
        onDispose { if (focus.targets[key] === requester) focus.targets.remove(key) }
    }
    return focusRequester(requester).onFocusChanged { if (it.hasFocus) rememberFocus(key) }
}
