package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import androidx.media3.session.MediaController
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem

@Composable
internal fun CableGuideScreen(
    state: EpgGridState,
    groups: List<CableGuideGroup>,
    selectedGroupId: String?,
    loading: Boolean,
    error: String?,
    mediaController: MediaController?,
    previewItem: PlaybackItem?,
    volatileNavigationState: NavigationState?,
    onDeactivate: () -> Unit,
    onRetry: () -> Unit,
    onSelectGroup: (Category) -> Unit,
    onPreview: (PlaybackItem) -> Unit,
    onOpenPlayer: (PlaybackItem) -> Unit,
    onLoadProgram: (NavigationState) -> Unit,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    // Body: see issue 13.
}
