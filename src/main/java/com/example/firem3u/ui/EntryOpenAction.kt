/*
 * Runs when a home navigation entry is activated. It records the entry's position in shared home
 * state and then calls the callback for the entry's screen.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

internal class EntryOpenAction(
    private val index: Int,
    private val entry: NavigationEntry,
    private val onOpenLive: () -> Unit,
    private val onOpenMovies: () -> Unit,
    private val onOpenSeries: () -> Unit,
    private val onOpenGuide: () -> Unit,
    private val onOpenSearch: () -> Unit,
    private val onOpenFavorites: () -> Unit,
    private val homeShelfIdState: MutableState<String?>,
    private val homeEntryIndexState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The shelf id is cleared and the entry index stored before navigating. This way, the
        // saved home position names this entry and no earlier shelf.
        homeShelfIdState.value = null
        homeEntryIndexState.value = index
        // Screens not listed here only update the state and open nothing.
        when (entry.screen) {
            Screen.Live -> onOpenLive()
            Screen.Movies -> onOpenMovies()
            Screen.Series -> onOpenSeries()
            Screen.EpgGrid -> onOpenGuide()
            Screen.Search -> onOpenSearch()
            Screen.Favorites -> onOpenFavorites()
            else -> Unit
        }
    }
}
