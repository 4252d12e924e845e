/*
 * Chooses the on-screen layout for whatever screen is active, using app state that is all owned by
 * the caller and only forwarded here. FireTvScreenContent receives every state holder in the same
 * order as this function's parameters and returns a composable, which screenContent invokes at
 * once. On top-level screens the navigation bar and the content area share a focus requester: the
 * bar reports one through a callback, and the content group sends entering focus to it. A bar
 * click first clears the secondary routes, then records the route when leaving the menu, and then
 * hands every state holder to navigateToTopDestination. Both layouts set LocalEpgTimeZone from the
 * current weather state, so guide times read the same with or without the bar.
 */
package com.example.firem3u.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.media3.session.MediaController
import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.UpdateManager
import com.example.firem3u.data.UpdateUiState
import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.model.WeatherState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Picks the layout for the active screen: the navigation bar above the content for top-level
 * screens, or the content alone otherwise. All state is owned by the caller and passed through
 * unchanged, both to FireTvScreenContent and, on a bar click, to navigateToTopDestination.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun FireTvContent(
        current: Screen,
        screen: MutableState<Screen>,
        playbackController: MediaController?,
        favoriteKeys: Set<String>,
        visibleMovies: List<PlaybackItem>,
        visibleSeries: List<SeriesItem>,
        visibleFavorites: List<PlaybackItem>,
        visibleHistory: List<WatchHistoryItem>,
        visibleSearchPlayback: List<PlaybackItem>,
        visibleSearchSeries: List<SeriesItem>,
        weatherRepository: WeatherRepository,
        secondaryRoutes: MutableState<List<Screen>>,
        repository: AppRepository,
        store: ConnectionStore,
        selectedConnectionId: MutableState<String?>,
        visibleProgress: List<WatchProgress>,
        connections: State<List<IptvConnection>>,
        liveState: MutableState<CatalogState>,
        loading: MutableState<Boolean>,
        error: MutableState<String?>,
        weatherState: State<WeatherState>,
        scope: CoroutineScope,
        livePreviewItem: MutableState<PlaybackItem?>,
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
        selectedConnection: IptvConnection?,
        movieState: MutableState<CatalogState>,
        movieRefreshing: MutableState<Boolean>,
        movieRefreshMessage: MutableState<String?>,
        seriesState: MutableState<SeriesCatalogState>,
        navigationStates: State<List<NavigationState>>,
        guideLoadRequestedConnectionId: MutableState<String?>,
        guideReturnToLive: MutableState<Boolean>,
        showRegionRestrictedChannels: State<Boolean>,
        catalogSearchResetToken: MutableState<String>,
        watchProgress: State<List<WatchProgress>>,
        userCollections: State<List<UserCollection>>,
        hiddenItemKeys: State<Set<String>>,
        pinnedGroupIds: State<List<String>>,
        portugueseCatalogOnly: State<Boolean>,
        searchState: MutableState<SearchState>,
        watchHistory: State<List<WatchHistoryItem>>,
        updateState: State<UpdateUiState>,
        locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        updateManager: UpdateManager,
        context: Context,
        playerGuideLoading: MutableState<Boolean>,
        playerGuideError: MutableState<String?>,
        playerGuideLoadGeneration: MutableIntState
) {
        // Content of the active screen, shown either below the top navigation bar or full screen
        val screenContent: @Composable () -> Unit = {
                FireTvScreenContent(
                        current,
                        screen,
                        playbackController,
                        favoriteKeys,
                        visibleMovies,
                        visibleSeries,
                        visibleFavorites,
                        visibleHistory,
                        visibleSearchPlayback,
                        visibleSearchSeries,
                        weatherRepository,
                        secondaryRoutes,
                        repository,
                        store,
                        selectedConnectionId,
                        visibleProgress,
                        connections,
                        liveState,
                        loading,
                        error,
                        weatherState,
                        scope,
                        livePreviewItem,
                        livePreviewStartedKey,
                        guidePreviewStartedKey,
                        guidePreviewItem,
                        liveEpgJobs,
                        searchJob,
                        searchGeneration,
                        liveCategoryJob,
                        movieCategoryJob,
                        seriesCategoryJob,
                        liveCategoryLoadingId,
                        movieCategoryLoadingId,
                        seriesCategoryLoadingId,
                        liveEpgLoadingIds,
                        loadGeneration,
                        epgGridState,
                        guideGroups,
                        guideSelectedGroupId,
                        playerGuideState,
                        liveEpgByItemId,
                        liveEpgRequestedIds,
                        selectedConnection,
                        movieState,
                        movieRefreshing,
                        movieRefreshMessage,
                        seriesState,
                        navigationStates,
                        guideLoadRequestedConnectionId,
                        guideReturnToLive,
                        showRegionRestrictedChannels,
                        catalogSearchResetToken,
                        watchProgress,
                        userCollections,
                        hiddenItemKeys,
                        pinnedGroupIds,
                        portugueseCatalogOnly,
                        searchState,
                        watchHistory,
                        updateState,
                        locationPermissionLauncher,
                        updateManager,
                        context,
                        playerGuideLoading,
                        playerGuideError,
                        playerGuideLoadGeneration
                )()
        }

        // The branch follows the current parameter, so a screen change recomposes this function
        // and can switch layouts. Because screenContent is invoked from a different position in
        // each branch, Compose treats the two calls as separate groups, and state remembered
        // inside the content does not carry over when the layout flips.
        if (isTopLevel(current)) {
                // Keyed on current, so each top-level screen starts with a null requester and
                // never reuses one reported for the previous screen. Until the bar reports a
                // requester, the focus redirection below falls back to FocusRequester.Default.
                val currentNavigationFocus = remember(current) { mutableStateOf<FocusRequester?>(null) }

                // The bar is measured first at its own height, and the Box below uses weight(1f)
                // to take whatever height is left. For example, on a 1080 px tall screen with a
                // 120 px bar, the content gets 960 px.
                Column(Modifier.fillMaxSize())    {
                        // The arguments are positional: the active screen, a flag that is true
                        // only when selectedConnection is non-null, the current weather snapshot,
                        // a callback that stores the requester the bar hands over, and the click
                        // handler for a destination.
                        AppTopNavigationBar(
                                current,
                                selectedConnection != null,
                                weatherState.value,
                                { currentNavigationFocus.value = it },
                                { destination ->
                                        secondaryRoutes.value = emptyList()
                                        // The handler may run well after composition, so it reads
                                        // screen.value at click time rather than the captured
                                        // current. secondaryRoutes is emptied before
                                        // rememberActiveRoute runs. Whatever that call writes into
                                        // the same holder therefore survives, and is not wiped by
                                        // the reset.
                                        if (screen.value == MenuScreen) {
                                                // Called only when leaving MenuScreen, and it
                                                // receives the secondaryRoutes holder that was just
                                                // emptied.
                                                rememberActiveRoute(screen.value, secondaryRoutes)
                                        }
                                        // current is passed as screen.value for the same
                                        // click-time reason. showRegionRestrictedChannels is
                                        // unwrapped to its value at the moment of the click, while
                                        // navigationStates and the rest go in as holders. This
                                        // lets navigateToTopDestination read or write the live
                                        // state rather than copies taken at composition.
                                        navigateToTopDestination(
                                                current = screen.value,
                                                destination = destination,
                                                playbackController = playbackController,
                                                screen = screen,
                                                repository = repository,
                                                selectedConnection = selectedConnection,
                                                scope = scope,
                                                liveState = liveState,
                                                navigationStateByConnection =
                                                        navigationStates,
                                                guideLoadRequestedConnectionId =
                                                        guideLoadRequestedConnectionId,
                                                guideReturnToLive = guideReturnToLive,
                                                favoriteKeys = favoriteKeys,
                                                showRegionRestrictedChannels =
                                                        showRegionRestrictedChannels.value,
                                                loading = loading,
                                                error = error,
                                                movieState = movieState,
                                                movieRefreshing = movieRefreshing,
                                                movieRefreshMessage = movieRefreshMessage,
                                                seriesState = seriesState,
                                                searchState = searchState,
                                                epgGridState = epgGridState,
                                                guideGroups = guideGroups,
                                                guideSelectedGroupId = guideSelectedGroupId,
                                                playerGuideState = playerGuideState,
                                                liveEpgByItemId = liveEpgByItemId,
                                                liveEpgRequestedIds = liveEpgRequestedIds,
                                                liveEpgLoadingIds = liveEpgLoadingIds,
                                                loadGeneration = loadGeneration,
                                                livePreviewItem = livePreviewItem,
                                                livePreviewStartedKey = livePreviewStartedKey,
                                                guidePreviewItem = guidePreviewItem,
                                                guidePreviewStartedKey = guidePreviewStartedKey,
                                                liveEpgJobs = liveEpgJobs,
                                                searchJob = searchJob,
                                                searchGeneration = searchGeneration,
                                                liveCategoryJob = liveCategoryJob,
                                                movieCategoryJob = movieCategoryJob,
                                                seriesCategoryJob = seriesCategoryJob,
                                                liveCategoryLoadingId = liveCategoryLoadingId,
                                                movieCategoryLoadingId = movieCategoryLoadingId,
                                                seriesCategoryLoadingId =
                                                        seriesCategoryLoadingId
                                        )
                                }
                        )

                        // focusGroup makes the whole content area a single focus group.
                        // Directional focus moving in from the bar therefore enters the group as a
                        // unit, and the enter rule below applies to it.
                        Box(
                                Modifier.weight(1f)
                                        .fillMaxWidth()
                                        .focusProperties {
                                                // The enter lambda is evaluated when focus actually
                                                // enters the group, so it picks up the latest
                                                // requester stored by the bar callback without
                                                // needing a recomposition. When that value is null,
                                                // FocusRequester.Default leaves the choice of target
                                                // to the normal focus search.
                                                enter = {
                                                        currentNavigationFocus.value ?: FocusRequester.Default
                                                }
                                        }
                                        .focusGroup()
                        ) {
                                // Reading weatherState.value here subscribes this scope to weather
                                // changes. A new weather state recomposes the provider, and every
                                // descendant that reads LocalEpgTimeZone gets the zone from
                                // epgDisplayTimeZone for the new state.
                                CompositionLocalProvider(
                                        LocalEpgTimeZone provides epgDisplayTimeZone(weatherState.value)
                                ) { screenContent() }
                        }
                }
        } else {
                // Non-top-level screens get the same time-zone provider, so guide times match the
                // top-level layout. They get no bar, no Column and no focus group, and no focus
                // redirection applies to them.
                CompositionLocalProvider(
                        LocalEpgTimeZone provides epgDisplayTimeZone(weatherState.value)
                ) { screenContent() }
        }
}
