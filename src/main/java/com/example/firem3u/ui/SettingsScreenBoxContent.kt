/*
 * Draws the settings header row: a fixed-width Back button followed by one equal-weight button for
 * each SettingsTab entry, in declaration order. Every button registers itself in focus under its
 * tag and reports focus through rememberFocus. Explicit focusProperties set the D-pad paths: Back
 * leads down to the selected tab, the first tab leads left to Back, and each tab leads down to
 * firstContent. Selecting a tab hides the keyboard, switches the shared tab state and queues focus
 * for that tab through pendingFocus, which the caller consumes.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.firem3u.R

@Composable
internal fun BoxWithConstraintsScope.SettingsScreenBoxContent(
    focus: SettingsFocusTargets,
    rememberFocus: (String) -> Unit,
    tab: MutableState<SettingsTab>,
    onBack: () -> Unit,
    firstContent: String,
    keyboard: SoftwareKeyboardController?,
    pendingFocus: MutableState<String?>,
) {
    // Narrow screens get the compact tab layout.
    val compactTabs: Boolean = maxWidth < 760.dp
    Row(
        Modifier.fillMaxWidth().testTag("settings-tabs"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsActionButton(
            "Back",
            Modifier
                .width(84.dp)
                .then(Modifier.settingsFocusTarget(focus, "settings-back") { rememberFocus(it) })
                .focusProperties {
                    // The target is looked up by the selected tab's tag when the block runs; if
                    // nothing is registered under that tag, Default leaves the move to normal
                    // focus search.
                    down = focus.targets[tab.value.tag] ?: FocusRequester.Default
                }
                .testTag("settings-back"),
        ) { onBack() }
        // index is used only to give the first entry its extra left link back to Back.
        SettingsTab.entries.forEachIndexed { index, item ->
            val icon: Int? =
                when (item) {
                    SettingsTab.Connections -> R.drawable.settings_connections
                    SettingsTab.Weather -> R.drawable.settings_weather
                    SettingsTab.App -> R.drawable.settings_app
                    // Preferences has no icon, and it is also the only entry for which the flag
                    // after the icon is true.
                    SettingsTab.Preferences -> null
                }
            SettingsActionButton(
                item.label,
                Modifier
                    .weight(1f)
                    .then(Modifier.settingsFocusTarget(focus, item.tag) { rememberFocus(it) })
                    .focusProperties {
                        // The first tab leads left to Back; every tab leads down into the content.
                        if (index == 0) {
                            left = focus.targets["settings-back"] ?: FocusRequester.Default
                        }
                        // Every tab points down at the same firstContent key rather than at
                        // content specific to that tab; a missing key falls back to Default.
                        down = focus.targets[firstContent] ?: FocusRequester.Default
                    }
                    .testTag(item.tag)
                    .semantics { role = Role.Tab },
                true,
                item == tab.value,
                icon,
                item == SettingsTab.Preferences,
                compactTabs,
            ) {
                // pendingFocus is set to this tab's own tag, so the focus request names the tab
                // button and not firstContent.
                keyboard?.hide()
                tab.value = item
                pendingFocus.value = item.tag
            }
        }
    }
}
