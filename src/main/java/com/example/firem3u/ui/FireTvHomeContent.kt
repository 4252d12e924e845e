/*
 * Assembles the home screen for the selected connection. It reads the connection, live catalog,
 * loading, error and weather holders, narrows the library and progress rows to the selected
 * connection id, and passes HomeScreen those lists with one callback per user action. The
 * connection switch and the live, movie, series and guide loaders all receive the same job
 * holders, loading-id holders, EPG job map and loadGeneration counter, so they share one set of
 * in-flight work. Anything those handlers store in a holder read here comes back as a
 * recomposition that rebuilds the rows. Loaders are built anew on every pass with the plain
 * selectedConnection value, while the pure navigation actions are remembered on their holders.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.media3.session.MediaController

import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.model.WeatherState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Builds the home screen from the shared state holders. Each action builder gets the holders it
 * needs, not their current values.
 */
@Composable
/** Connects states to the screen layouts. */
internal fun FireTvHomeContent(
    visibleFavorites: List<PlaybackItem>,
    visibleMovies: List<PlaybackItem>,
    visibleHistory: List<WatchHistoryItem>,
    visibleProgress: List<WatchProgress>,
    screen: MutableState<Screen>,
    secondaryRoutes: MutableState<List<Screen>>,
    connectionsHolder: State<List<IptvConnection>>,
    selectedConnectionIdHolder: MutableState<String?>,
    liveStateHolder: MutableState<CatalogState>,
    loadingHolder: MutableState<Boolean>,
    errorHolder: MutableState<String?>,
    weatherStateHolder: State<WeatherState>,
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    searchGeneration: MutableIntState,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveCategoryLoadingId: MutableState<String?>,
    movieCategoryLoadingId: MutableState<String?>,
    seriesCategoryLoadingId: MutableState<String?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    epgGridState: MutableState<EpgGridState>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    guideSelectedGroupId: MutableState<String?>,
    playerGuideState: MutableState<EpgGridState>,
    liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIds: MutableState<Set<String>>,
    store: ConnectionStore,
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    movieState: MutableState<CatalogState>,
    movieRefreshing: MutableState<Boolean>,
    movieRefreshMessage: MutableState<String?>,
    seriesState: MutableState<SeriesCatalogState>,
    navigationStates: State<List<NavigationState>>,
    guideLoadRequestedConnectionId: MutableState<String?>,
    guideReturnToLive: MutableState<Boolean>,
    favoriteKeys: Set<String>,
    showRegionRestrictedChannels: State<Boolean>
) {
    // Reading through delegation subscribes this composable to each holder, so a change to any of
    // them recomposes the home screen.
    val connections by connectionsHolder
    // The id is compared with == against each item's sourceConnectionId. So with no selection
    // (null), only items whose source id is also null survive the two filters below. The handler
    // built for onSelectConnection receives selectedConnectionIdHolder itself, not this value. Any
    // id it stores in the holder therefore recomposes this function and re-filters both the
    // library and progress lists against the new id.
    val selectedConnectionId by selectedConnectionIdHolder
    // liveState.items supplies the live half of libraryItems, so a new catalog in the holder
    // changes the home rows even when the movie list is unchanged. LoadLiveAction and
    // LoadGuideAction receive liveStateHolder rather than this snapshot. That lets them read or
    // replace the catalog when they run, instead of seeing the value captured in this composition.
    val liveState by liveStateHolder
    // Only the value goes to HomeScreen. loadingHolder itself is handed to the connection switch
    // and to the live, movie, series and guide loaders, so all five share one flag, and the state
    // this screen shows is whatever was set last by any of them.
    val loading by loadingHolder
    // Like loading, a single errorHolder is shared by the same five action builders. A message
    // stored by any of them appears here on the next recomposition, whichever home action produced
    // it.
    val error by errorHolder
    // weatherStateHolder is a read-only State and no action here receives it. It flows only into
    // HomeScreen as weatherUiState, so weather updates come from wherever the holder is owned, not
    // from this screen.
    val weatherState by weatherStateHolder
    // Up to 8 movies and 8 live items are taken before the connection filter, so the list can end
    // up shorter than 16. For example, if 3 of the 8 movies and all 8 live items belong to the
    // selected connection, 11 items remain.
    val libraryItems = (visibleMovies.take(8) + liveState.items.take(8))
        .filter { it.sourceConnectionId == selectedConnectionId }
    // History is passed through unfiltered, while progress below is narrowed to the selected
    // connection.
    val homeProgressItems = visibleProgress
        .filter { it.item.sourceConnectionId == selectedConnectionId }
    // Action builders not wrapped in remember run again on every recomposition and hand HomeScreen
    // a fresh lambda each time.
    HomeScreen(
        connections = connections,
        selectedConnectionId = selectedConnectionId,
        favoriteItems = visibleFavorites,
        libraryItems = libraryItems,
        historyItems = visibleHistory,
        progressItems = homeProgressItems,
        loading = loading,
        error = error,
        weatherUiState = weatherState,
        onSelectConnection = ConnectionSelectedHandler(
            scope = scope,
            livePreviewItem = livePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            guidePreviewItem = guidePreviewItem,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            searchGeneration = searchGeneration,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveCategoryLoadingId = liveCategoryLoadingId,
            movieCategoryLoadingId = movieCategoryLoadingId,
            seriesCategoryLoadingId = seriesCategoryLoadingId,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loadingHolder,
            error = errorHolder,
            epgGridState = epgGridState,
            guideGroups = guideGroups,
            guideSelectedGroupId = guideSelectedGroupId,
            playerGuideState = playerGuideState,
            liveEpgByItemId = liveEpgByItemId,
            liveEpgRequestedIds = liveEpgRequestedIds,
            selectedConnectionId = selectedConnectionIdHolder,
            store = store
        ),
        onOpenLive = LoadLiveAction(
            selectedConnection = selectedConnection,
            repository = repository,
            scope = scope,
            screen = screen,
            guidePreviewItem = guidePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            liveState = liveStateHolder,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loadingHolder,
            error = errorHolder,
            liveEpgByItemId = liveEpgByItemId,
            liveEpgRequestedIds = liveEpgRequestedIds
        ),
        onOpenMovies = LoadMoviesAction(
            selectedConnection = selectedConnection,
            repository = repository,
            scope = scope,
            livePreviewItem = livePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            movieState = movieState,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loadingHolder,
            error = errorHolder,
            movieRefreshing = movieRefreshing,
            movieRefreshMessage = movieRefreshMessage,
            epgGridState = epgGridState,
            playerGuideState = playerGuideState,
            screen = screen
        ),
        onOpenSeries = LoadSeriesAction(
            selectedConnection = selectedConnection,
            repository = repository,
            scope = scope,
            livePreviewItem = livePreviewItem,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            seriesState = seriesState,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loadingHolder,
            error = errorHolder,
            epgGridState = epgGridState,
            playerGuideState = playerGuideState,
            screen = screen
        ),
        onOpenSearch = remember(screen, secondaryRoutes) {
            // The keys are the holder objects, not their values, so the lambda is kept across
            // screen and stack changes. It is rebuilt only if a different holder is passed in.
            OpenSearchAction(
                screen = screen,
                secondaryRoutes = secondaryRoutes
            )
        },
        onOpenSettings = remember(screen, secondaryRoutes) {
            // Keyed on the same holders as search, so it stays the same instance while those
            // holders are unchanged.
            OpenSettingsAction(
                screen = screen,
                secondaryRoutes = secondaryRoutes
            )
        },
        onOpenFavorites = remember(screen, secondaryRoutes) {
            // Keyed on the same holders as search and settings, and kept under the same rule.
            OpenFavoritesAction(
                screen = screen,
                secondaryRoutes = secondaryRoutes
            )
        },
        onOpenTvGuide = LoadGuideAction(
            selectedConnection = selectedConnection,
            scope = scope,
            navigationStates = navigationStates,
            guideSelectedGroupId = guideSelectedGroupId,
            guideLoadRequestedConnectionId = guideLoadRequestedConnectionId,
            guideReturnToLive = guideReturnToLive,
            playbackController = playbackController,
            livePreviewStartedKey = livePreviewStartedKey,
            guidePreviewStartedKey = guidePreviewStartedKey,
            guidePreviewItem = guidePreviewItem,
            liveEpgJobs = liveEpgJobs,
            searchJob = searchJob,
            liveCategoryJob = liveCategoryJob,
            movieCategoryJob = movieCategoryJob,
            seriesCategoryJob = seriesCategoryJob,
            liveEpgLoadingIds = liveEpgLoadingIds,
            loadGeneration = loadGeneration,
            loading = loadingHolder,
            error = errorHolder,
            screen = screen,
            repository = repository,
            favoriteKeys = favoriteKeys,
            liveState = liveStateHolder,
            showRegionRestrictedChannels = showRegionRestrictedChannels,
            guideGroups = guideGroups,
            epgGridState = epgGridState
        ),
        onPlay = remember(screen) {
            // Depends only on the screen holder, so it is keyed on that alone.
            OpenPlayerAction(screen)
        },
        onAddConnection = remember(screen) {
            // Keyed on the screen holder alone, like playback.
            OpenAddConnectionAction(screen)
        },
        onToggleFavorite = ToggleFavoriteAction(scope, store),
        onToggleHidden = toggleHiddenAction(scope, store)
    )
}
