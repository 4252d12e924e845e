/*
 * Handles query edits by storing the new text and resetting the weather search state, so any
 * search already made does not carry over to the new text.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsSearchQueryChanged(
    private val query: MutableState<String>,
    private val search: MutableState<SettingsWeatherSearch>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
        search.value = search.value.reset()
    }
}
