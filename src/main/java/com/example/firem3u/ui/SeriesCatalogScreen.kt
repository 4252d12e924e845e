package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchProgress

@Composable
internal fun SeriesCatalogScreen(
    searchQuery: String,
    state: SeriesCatalogState,
    portugueseOnly: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    onLoadEpisodes: () -> Unit,
    onOpenSeries: (SeriesItem) -> Unit,
    selectedCategoryId: String?,
    onSelectCategoryId: (String) -> Unit,
    watchProgress: List<WatchProgress>,
    userCollections: List<UserCollection>,
    volatileNavigationState: NavigationState?,
    onTogglePinnedCategory: (NavigationState) -> Unit,
    pinnedCategoryIds: List<String>,
    onReorderPinnedCategory: (List<String>) -> Unit,
) {
    // Body: see issue 14.
}
