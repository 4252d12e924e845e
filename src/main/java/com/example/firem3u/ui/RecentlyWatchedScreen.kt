package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem

@Composable
internal fun RecentlyWatchedScreen(
    history: List<WatchHistoryItem>,
    onShowSearch: () -> Unit,
    onOpenHistoryItem: (PlaybackItem) -> Unit,
) {
    // Body: see issue 16.
}
