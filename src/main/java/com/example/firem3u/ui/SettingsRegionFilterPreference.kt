/*
 * Draws the region-restriction toggle in a BoxScope and exposes it through
 * RegionRestrictionOptions. That function wraps its arguments in a holder and calls the holder's
 * extension invoke through with, so no Settings state is kept here.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Same shape as the Portuguese preference: the region toggle gets a focus target tagged
 * "settings-region-filter", passed to rememberFocus.
 */
private class SettingsRegionFilterPreference(
    private val showRegionRestrictedChannels: Boolean,
    private val focus: SettingsFocusTargets,
    private val rememberFocus: (String) -> Unit,
    private val onShowRegionRestrictedChannelsChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // The current value and the change callback are passed on unchanged; this layer only adds
        // the focus-target modifier.
        SettingsRegionPreference(
            showRegionRestrictedChannels,
            Modifier.settingsFocusTarget(
                focus = focus,
                key = "settings-region-filter",
                rememberFocus = rememberFocus,
            ),
            onShowRegionRestrictedChannelsChange,
        )
    }
}

/**
 * Builds a fresh holder on every call, and the holder only forwards its constructor arguments.
 * Anything that must persist across recompositions has to live in the state the caller passes in.
 */
@Composable
internal fun BoxScope.RegionRestrictionOptions(
    showRegionRestrictedChannels: Boolean,
    focus: SettingsFocusTargets,
    rememberFocus: (String) -> Unit,
    onShowRegionRestrictedChannelsChange: (Boolean) -> Unit,
) = with(SettingsRegionFilterPreference(showRegionRestrictedChannels, focus, rememberFocus, onShowRegionRestrictedChannelsChange)) { invoke() }
