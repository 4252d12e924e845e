package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.model.WeatherState

@Composable
internal fun HomeScreen(
    connections: List<IptvConnection>,
    selectedConnectionId: String?,
    favoriteItems: List<PlaybackItem>,
    latestSearchItems: List<PlaybackItem>,
    historyItems: List<WatchHistoryItem>,
    progressItems: List<WatchProgress>,
    loading: Boolean,
    error: String?,
    weatherUiState: WeatherState,
    onOtherChannels: (String) -> Unit,
    onRefreshSelected: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenTools: () -> Unit,
    onOpenTvGuide: () -> Unit,
    onPlay: (PlaybackItem) -> Unit,
    onOpenHistory: () -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
    onToggleHidden: (PlaybackItem) -> Unit,
) {
    // Body: see issue 11.
}
