package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import androidx.media3.session.MediaController
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchProgress

@Composable
internal fun CatalogScreen(
    title: String,
    searchQuery: String,
    state: CatalogState,
    isLoading: Boolean,
    errorMessage: String?,
    emptyMessage: String,
    footerMessage: String?,
    onRefresh: (() -> Unit)?,
    onLoad: () -> Unit,
    onSelectCategory: (PlaybackItem) -> Unit,
    onOpenPlayer: ((PlaybackItem) -> Unit)?,
    previewItem: PlaybackItem?,
    mediaController: MediaController?,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
    epgByItemId: Map<String, EpgNowNext>?,
    epgRequestedItemIds: Set<String>?,
    epgLoadingItemIds: Set<String>?,
    onLoadEpg: ((PlaybackItem) -> Unit)?,
    onOpenTvGuide: ((List<PlaybackItem>) -> Unit)?,
    onFirstVisibleItemsChanged: () -> Unit,
    includeAllByDefault: Boolean,
    includeRegionRestrictedByDefault: Boolean,
    selectedCategoryId: String?,
    onSelectCategoryId: (String) -> Unit,
    watchProgress: List<WatchProgress>,
    userCollections: List<UserCollection>,
    hiddenItemKeys: Set<String>,
    onToggleCollection: (UserCollection) -> Unit,
    onRenameCollection: (List<UserCollection>) -> Unit,
    onDeleteCollection: (NavigationState) -> Unit,
    volatileNavigationState: NavigationState?,
    onToggleHidden: (PlaybackItem) -> Unit,
    pinnedCategoryIds: List<String>,
    onReorderPinnedCategory: (List<String>) -> Unit,
) {
    // Body: see issue 12.
}
