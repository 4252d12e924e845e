/*
 * Appends state to the caller's current list and stores the whole list as JSON under
 * navigationStatesKey. Nothing is deduplicated or trimmed, so the caller controls the list's
 * contents and length.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.firem3u.model.NavigationState

import kotlinx.serialization.builtins.ListSerializer

internal suspend fun ConnectionStore.saveNavigationState(
    prefs: MutablePreferences,
    current: List<NavigationState>,
    state: NavigationState,
) {
    prefs[navigationStatesKey] = json.encodeToString(ListSerializer(NavigationState.serializer()), current + state)
}
