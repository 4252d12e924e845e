/*
 * Shows a header with two navigation buttons and, under it, an adaptive grid of the given items.
 * PlaybackGridContent builds the grid's cells from the list, the set of the items' favourite keys
 * and a remembered action-item holder. The screen keeps no state of its own beyond that holder and
 * calls the caller's callbacks directly.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.PlaybackItem

/**
 * The selected connection's favourites. A tile plays its item ([onPlay], returning here) or
 * removes it ([onToggleFavorite]); [onBrowseMovies] browses movies and [onBack] goes back.
 */
@Composable
internal fun FavoritesScreen(
    media: List<PlaybackItem>,
    onBack: () -> Unit,
    onBrowseMovies: () -> Unit,
    onPlay: (PlaybackItem) -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    // Remembered, so the chosen item survives recomposition; it starts as null.
    val actionItem = remember { mutableStateOf<PlaybackItem?>(null) }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 48.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the free width, which pushes both buttons to the
            // right end.
            Text("Favourites", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            FocusButton("Browse movies", Modifier.testTag("favorites-browse-movies"), onClick = onBrowseMovies)
            FocusButton("Back", Modifier.testTag("favorites-back"), onClick = onBack)
        }
        // The grid below is still composed when the list is empty; it just has no cells.
        if (media.isEmpty()) {
            Text("No favourites yet. Mark channels and movies as favourites to find them here.", style = MaterialTheme.typography.titleMedium)
        }
        // Adaptive columns fit as many cells of at least 320dp as the width allows. About 1000dp
        // of width gives three columns, and 600dp gives one.
        LazyVerticalGrid(
            GridCells.Adaptive(320.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every item shown is a favourite, so the toggle removes it.
            PlaybackGridContent(mutableStateOf(media), media.map { it.favoriteKey() }.toSet(), onToggleFavorite, onPlay, actionItem)(this)
        }
    }
}
