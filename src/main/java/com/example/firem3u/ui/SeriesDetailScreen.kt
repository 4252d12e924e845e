package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.WatchProgress

@Composable
internal fun SeriesDetailScreen(
    details: SeriesDetails,
    loading: Boolean,
    error: String?,
    onLoadEpisodes: () -> Unit,
    onBack: () -> Unit,
    focusEpisodeKey: String?,
    focusSeasonId: String?,
    onOpenPlayer: (PlaybackItem) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
    watchProgress: List<WatchProgress>,
    onSaveProgress: (PlaybackItem, Boolean) -> Unit,
    onRefreshDetails: (PlaybackItem) -> Unit,
) {
    // Body: see issue 14.
}
