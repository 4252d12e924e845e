/*
 * Draws the Portuguese-catalog toggle inside a BoxScope and gives it a settings focus target keyed
 * "settings-portuguese-filter", with rememberFocus passed to the modifier.
 * PortugueseCatalogOptions wraps its arguments in the holder class and calls the holder's BoxScope
 * extension invoke through with, so callers only see a plain composable.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SettingsPortugueseCatalogPreference(
    private val portugueseCatalogOnly: Boolean,
    private val focus: SettingsFocusTargets,
    private val rememberFocus: (String) -> Unit,
    private val onPortugueseCatalogOnlyChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun BoxScope.invoke() {
        PortugueseCatalogSetting(
            portugueseCatalogOnly,
            Modifier.settingsFocusTarget(
                focus = focus,
                key = "settings-portuguese-filter",
                rememberFocus = rememberFocus,
            ),
            onPortugueseCatalogOnlyChange,
        )
    }
}

/**
 * enabled becomes portugueseCatalogOnly and onEnabledChange becomes the change callback. A new
 * holder is built on every call.
 */
@Composable
internal fun BoxScope.PortugueseCatalogOptions(
    enabled: Boolean,
    focus: SettingsFocusTargets,
    rememberFocus: (String) -> Unit,
    onEnabledChange: (Boolean) -> Unit,
) = with(SettingsPortugueseCatalogPreference(enabled, focus, rememberFocus, onEnabledChange)) { invoke() }
