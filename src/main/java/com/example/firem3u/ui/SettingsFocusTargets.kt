/*
 * Holds FocusRequesters keyed by string in a Compose state map, plus a nullable active key, so
 * that Compose reads of either are notified when they change.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

class SettingsFocusTargets {
    val targets = mutableStateMapOf<String, FocusRequester>()
    var activeKey by mutableStateOf<String?>(null)
}
