package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.PlaybackItem

@Composable
internal fun FavoritesScreen(
    media: List<PlaybackItem>,
    onLoad: () -> Unit,
    onOpenPlayer: () -> Unit,
    onShowSearch: (PlaybackItem) -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    // Body: see issue 16.
}
