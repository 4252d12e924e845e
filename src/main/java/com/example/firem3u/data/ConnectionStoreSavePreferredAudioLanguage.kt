/*
 * Edit block for DataStore preferences that saves the preferred audio language under the store's
 * key.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ConnectionStoreSavePreferredAudioLanguage(private val language: String?, private val store: ConnectionStore) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Null, empty or whitespace-only input removes the key instead of saving it.
        if (language.isNullOrBlank()) {
        prefs.remove(store.preferredAudioLanguageKey)
    } else {
        prefs[store.preferredAudioLanguageKey] = language
        }
    }
}
