/*
 * Navigation helpers that work directly on Compose state holders. The shown Screen and a stack of
 * secondary routes form the back path: openSecondary and rememberActiveRoute push onto it, and
 * returnFromSecondary pops it, falling back to Home. Pinned group ids are shared by all
 * connections, so forProvider and withProvider read and write one connection's part by its prefix.
 * navigateToTopDestination sends a top-bar move either to a loader for Live, Movies, Series or the
 * guide, or, for any other destination, to releaseCatalogsForHome before it switches the screen
 * itself. All changes are made by writing .value, so callers must pass the same holders the
 * screens read.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.media3.session.MediaController
import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The screen the top bar treats as the menu: leaving it through the bar keeps it to return to. */
internal val MenuScreen: Screen = Screen.Home

/** Top-level screens are shown under the navigation bar; the others fill the screen. */
internal fun isTopLevel(screen: Screen): Boolean =
    screen == Screen.Home || screen == Screen.Live || screen == Screen.Movies ||
        screen == Screen.Series || screen == Screen.Favorites || screen == Screen.Recent

/**
 * Like the two setters below, this only writes value, with no check against the current screen and
 * no change to the route stack.
 */
internal fun MutableState<Screen>.setScreen(target: Screen) {
    value = target
}

internal fun MutableState<List<Screen>>.setSecondaryRoutes(routes: List<Screen>) {
    value = routes
}

internal fun MutableState<String?>.setSelectedConnectionId(id: String) {
    value = id
}

/** Opens a secondary screen (Search, Settings, Favorites), keeping the current one to return to. */
internal fun openSecondary(screen: MutableState<Screen>, secondaryRoutes: MutableState<List<Screen>>, target: Screen) {
    // Opening the screen that is already shown does nothing, so the stack never gains an entry
    // that would make Back return to the same screen.
    if (screen.value == target) return
    // The list is the return stack with its top last, and it is pushed before the switch. Example:
    // with Live shown, opening Search and then Settings leaves [Live, Search] with Settings shown.
    secondaryRoutes.value = secondaryRoutes.value + screen.value
    screen.value = target
}

/** Back from a secondary screen: to the screen it was opened from, or Home. */
internal fun returnFromSecondary(secondaryRoutes: MutableState<List<Screen>>, screen: MutableState<Screen>) {
    // On an empty stack lastOrNull gives null and dropLast(1) gives an empty list, so Back lands
    // on Home.
    val previous = secondaryRoutes.value.lastOrNull()
    secondaryRoutes.value = secondaryRoutes.value.dropLast(1)
    screen.value = previous ?: Screen.Home
}

/** Keeps the screen being left as the place a secondary screen returns to. */
internal fun rememberActiveRoute(current: Screen, secondaryRoutes: MutableState<List<Screen>>) {
    // Unlike openSecondary, this pushes even when current is already on top, so repeated calls
    // stack repeated entries.
    secondaryRoutes.value = secondaryRoutes.value + current
}

/** Pinned ids are stored as "connectionId\ngroupId"; these are the selected connection's group ids. */
internal fun forProvider(pinnedGroupIds: List<String>, selectedConnectionId: String?): List<String> {
    // A null selection returns early from the whole function with no ids. Example: selection c1
    // with stored ["c1\ngA", "c2\ngB"] gives ["gA"].
    val prefix = "${selectedConnectionId ?: return emptyList()}\n"
    return pinnedGroupIds.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
}

/** The stored pinned ids with the selected connection's part replaced by ids. */
internal fun withProvider(pinnedGroupIds: List<String>, selectedConnectionId: String?, ids: List<String>): List<String> {
    // With no selection the stored list comes back unchanged. Otherwise the selection's entries
    // are dropped, and ids are added at the end with the prefix, so other connections keep their
    // order. Example: stored ["c1\ngA", "c2\ngB"], selection c1 and ids ["gC"] give ["c2\ngB",
    // "c1\ngC"].
    val prefix = "${selectedConnectionId ?: return pinnedGroupIds}\n"
    return pinnedGroupIds.filterNot { it.startsWith(prefix) } + ids.map { prefix + it }
}

/** The details screen to return to, focused on the episode that was played. */
internal fun Screen.SeriesDetail.withEpisodeFocus(episode: PlaybackItem): Screen.SeriesDetail = copy(
    focusEpisodeKey = episode.id,
    focusSeasonId = details.seasons.firstOrNull { season -> season.episodes.any { it.id == episode.id } }?.id ?: focusSeasonId,
)

/**
 * Matching is by id, not by position. An item missing from the list gives null, and so does the
 * last episode, because getOrNull past the end is null. Example: episodes [a, b, c] with item b
 * give c.
 */
internal fun nextEpisodeAfter(item: PlaybackItem, episodes: List<PlaybackItem>): PlaybackItem? {
    val index = episodes.indexOfFirst { it.id == item.id }
    return if (index < 0) null else episodes.getOrNull(index + 1)
}

/**
 * Returns at once because the toggle runs in a launched coroutine, so the caller can't wait for it
 * and gets no outcome back.
 */
internal fun toggleFavorite(scope: CoroutineScope, store: ConnectionStore, item: PlaybackItem) {
    scope.launch { store.toggleFavorite(item) }
}

/**
 * Suspends until the store is done, unlike toggleFavorite; PlayerScreen calls it from a
 * LaunchedEffect keyed on the item.
 */
internal suspend fun recordPlayback(store: ConnectionStore, item: PlaybackItem) = store.recordPlayback(item)

/**
 * Only builds the coroutine body and does not start it; its type matches launch's block, so the
 * caller chooses the scope that runs it.
 */
internal fun connectionSelectionBlock(store: ConnectionStore, connectionId: String): suspend CoroutineScope.() -> Unit =
    { store.setDefaultConnection(connectionId) }

/** A click on the previewed channel opens it full screen; a click on another channel previews it. */
internal fun livePreviewSelection(previewKey: String?, clickedKey: String): LivePreviewSelection =
    if (previewKey == clickedKey) LivePreviewSelection.PromoteToFullScreen else LivePreviewSelection.StartPreview

/** Moves to a destination of the top bar, starting its load or, for Home, releasing the catalogs. */
internal fun navigateToTopDestination(
    current: Screen,
    destination: Screen,
    playbackController: MediaController?,
    screen: MutableState<Screen>,
    repository: AppRepository,
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    liveState: MutableState<CatalogState>,
    navigationStateByConnection: State<List<NavigationState>>,
    guideLoadRequestedConnectionId: MutableState<String?>,
    guideReturnToLive: MutableState<Boolean>,
    favoriteKeys: Set<String>,
    showRegionRestrictedChannels: Boolean,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    movieState: MutableState<CatalogState>,
    movieRefreshing: MutableState<Boolean>,
    movieRefreshMessage: MutableState<String?>,
    seriesState: MutableState<SeriesCatalogState>,
    searchState: MutableState<SearchState>,
    epgGridState: MutableState<EpgGridState>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    guideSelectedGroupId: MutableState<String?>,
    playerGuideState: MutableState<EpgGridState>,
    liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIds: MutableState<Set<String>>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    livePreviewItem: MutableState<PlaybackItem?>,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    guidePreviewStartedKey: MutableState<String>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    searchGeneration: MutableIntState,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveCategoryLoadingId: MutableState<String?>,
    movieCategoryLoadingId: MutableState<String?>,
    seriesCategoryLoadingId: MutableState<String?>,
) {
    // Choosing the destination already shown does nothing, so no reload and no release happens.
    if (destination == current) return
    // The four loaders each receive screen among their arguments; this function writes
    // screen.value itself only in the else branch.
    when (destination) {
        Screen.Live -> loadLive(selectedConnection, repository, scope, screen, guidePreviewItem, playbackController,
            livePreviewStartedKey, guidePreviewStartedKey, liveState, liveEpgJobs, searchJob, liveCategoryJob,
            movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, liveEpgByItemId,
            liveEpgRequestedIds)
        Screen.Movies -> loadMovies(selectedConnection, repository, scope, livePreviewItem, playbackController,
            livePreviewStartedKey, guidePreviewStartedKey, movieState, liveEpgJobs, searchJob, liveCategoryJob,
            movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, movieRefreshing,
            movieRefreshMessage, epgGridState, playerGuideState, screen)
        Screen.Series -> loadSeries(selectedConnection, repository, scope, livePreviewItem, playbackController,
            livePreviewStartedKey, guidePreviewStartedKey, seriesState, liveEpgJobs, searchJob, liveCategoryJob,
            movieCategoryJob, seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, epgGridState,
            playerGuideState, screen)
        // loadGuide takes the region flag as a state holder, so the current value is wrapped in a
        // new holder that only this call sees.
        Screen.EpgGrid -> loadGuide(selectedConnection, scope, navigationStateByConnection, guideSelectedGroupId,
            guideLoadRequestedConnectionId, guideReturnToLive, playbackController, livePreviewStartedKey,
            guidePreviewStartedKey, guidePreviewItem, liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob,
            seriesCategoryJob, liveEpgLoadingIds, loadGeneration, loading, error, screen, repository, favoriteKeys,
            liveState, mutableStateOf(showRegionRestrictedChannels), guideGroups, epgGridState)
        else -> {
            // Home, Search, Settings and every other destination that is not a catalog come here.
            // releaseCatalogsForHome gets every preview, job, loading and guide holder before the
            // screen changes.
            releaseCatalogsForHome(livePreviewItem, playbackController, livePreviewStartedKey, guidePreviewStartedKey,
                guidePreviewItem, liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob,
                seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId,
                liveEpgLoadingIds, loadGeneration, loading, error, epgGridState, guideGroups, guideSelectedGroupId,
                playerGuideState, liveEpgByItemId, liveEpgRequestedIds)
            // Search always opens with a new SearchState, so an earlier query is never shown
            // again.
            if (destination == Screen.Search) searchState.value = SearchState()
            screen.value = destination
        }
    }
}
