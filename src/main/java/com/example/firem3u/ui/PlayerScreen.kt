package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import androidx.media3.session.MediaController
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.WatchProgress

@Composable
internal fun PlayerScreen(
    item: PlaybackItem,
    seriesTitle: SeriesDetails?,
    continueWatching: List<WatchProgress>,
    nextEpisode: PlaybackItem?,
    store: ConnectionStore,
    mediaController: MediaController?,
    reuseExistingPlayback: Boolean,
    guideState: EpgGridState,
    channelCategories: List<Category>,
    guideLoading: Boolean,
    guideError: String?,
    favoriteKeys: Set<String>,
    onToggleFavorite: (Boolean) -> Unit,
    onSelectGuideChannel: (PlaybackItem) -> Unit,
    onBack: () -> Unit,
    onOpenSeries: (PlaybackItem) -> Unit,
    onBackToSeries: (PlaybackItem) -> Unit,
) {
    // Body: see issue 15.
}
