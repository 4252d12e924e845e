package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesItem

@Composable
internal fun SearchScreen(
    state: SearchState,
    onClose: () -> Unit,
    onClearSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onOpenPlayer: (PlaybackItem) -> Unit,
    onOpenSeries: (SeriesItem) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    // Body: see issue 16.
}
