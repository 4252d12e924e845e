/*
 * Drives every catalog load and the preview playback around it, all through Compose states, jobs
 * and a job map owned by the caller. Each loader first stops any preview and cancels the
 * outstanding EPG, search and category jobs. It then switches the screen and, if a connection
 * exists, runs its work through launchLoad, where a generation counter lets only the newest load
 * write its result, loading flag and error. Category, per-item EPG and search loads run as
 * separate jobs held in the passed states, so cancelJobs, cancelPendingLoad and
 * releaseCatalogsForHome can stop them all.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.session.MediaController
import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.model.SeriesItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Written straight to the error state when no connection is given. launchLoad is never reached, so
 * the loading flag is left as it was.
 */
private const val NO_CONNECTION = "Add or select a connection first."

/** Stops whatever preview the shared controller plays and forgets which item was started. */
private fun stopPreview(controller: MediaController?, vararg startedKeys: MutableState<String>) {
    // With a null controller nothing is stopped, but the started keys are still reset.
    controller?.stop()
    controller?.clearMediaItems()
    // Both the live and the guide keys are reset, whichever preview was playing.
    startedKeys.forEach { it.value = "" }
}

internal fun stopGuidePreview(
    guidePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
) {
    // Playback stops only when a guide preview is set, and it resets the live key as well as the
    // guide key. The item is cleared either way.
    if (guidePreviewItem.value != null) stopPreview(playbackController, livePreviewStartedKey, guidePreviewStartedKey)
    guidePreviewItem.value = null
}

/** Cancels the EPG, search and category jobs and ends the current load, so a later result is dropped. */
internal fun cancelPendingLoad(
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
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // cancelJobs also sets each job state to null. A cancelled category job then no longer owns
    // its slot, so its finally never clears its loading id, and the ids below must be cleared
    // here.
    cancelJobs(liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob)
    // An in-flight search checks this counter before every write, so its partial and final results
    // are dropped from now on.
    searchGeneration.intValue++
    liveCategoryLoadingId.value = null
    movieCategoryLoadingId.value = null
    seriesCategoryLoadingId.value = null
    // The cancelled EPG jobs also remove their own ids when they end, but the set is emptied now
    // rather than waiting for them.
    liveEpgLoadingIds.value = emptySet()
    // The bump makes the running launchLoad stale, and a stale load never resets the loading flag
    // itself, so it is set to false on the next line.
    loadGeneration.intValue++
    loading.value = false
    error.value = null
}

private fun cancelJobs(liveEpgJobs: MutableMap<String, Job>, vararg jobs: MutableState<Job?>) {
    // Each EPG job is cancelled before the map is cleared. Each job's finally later removes its
    // key again, which does nothing on a key that is already gone.
    liveEpgJobs.values.forEach { it.cancel() }
    liveEpgJobs.clear()
    // Cancel and then null, so later code sees no running job of that kind.
    jobs.forEach { it.value?.cancel(); it.value = null }
}

/** Leaves the catalogs: stops previews, cancels every load and drops the guide and EPG state. */
internal fun releaseCatalogsForHome(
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
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    epgGridState: MutableState<EpgGridState>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    guideSelectedGroupId: MutableState<String?>,
    playerGuideState: MutableState<EpgGridState>,
    liveEpgByItemId: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIds: MutableState<Set<String>>,
) {
    // The controller is touched only when some preview is showing.
    if (livePreviewItem.value != null || guidePreviewItem.value != null) {
        stopPreview(playbackController, livePreviewStartedKey, guidePreviewStartedKey)
    }
    livePreviewItem.value = null
    guidePreviewItem.value = null
    // After the loads are cancelled, the guide, player guide and EPG caches below are reset to
    // empty defaults, so the next visit starts from nothing.
    cancelPendingLoad(liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob,
        liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error)
    epgGridState.value = EpgGridState()
    guideGroups.value = emptyList()
    guideSelectedGroupId.value = null
    playerGuideState.value = EpgGridState()
    liveEpgByItemId.value = emptyMap()
    liveEpgRequestedIds.value = emptySet()
}

/**
 * Runs one catalog load as the current load: a newer load (or a cancel) bumps loadGeneration, and
 * the result of an older one is then dropped.
 */
private fun launchLoad(
    scope: CoroutineScope,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    showLoading: Boolean = true,
    block: suspend (isCurrent: () -> Boolean) -> Unit,
) {
    // Pre-increment: the value after the bump is this load's id. If the counter was 4, this load
    // is 5, and any later launch or cancel moves it to 6, which makes load 5 stale.
    val generation = ++loadGeneration.intValue
    // Reads the state each time it is called, so staleness is detected at write time rather than
    // at launch.
    val isCurrent = { loadGeneration.intValue == generation }
    // With showLoading false the spinner is turned off, even if an earlier load had set it.
    loading.value = showLoading
    error.value = null
    // The launched job is not stored, so nothing cancels it. Only the generation check keeps a
    // stale load from writing.
    scope.launch {
        try {
            block(isCurrent)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an error.
            throw e
        } catch (e: Exception) {
            // Only the current load reports failures, using the message when there is one and
            // toString otherwise.
            if (isCurrent()) error.value = e.message ?: e.toString()
        } finally {
            // Runs after success and failure alike, and a stale load leaves the spinner to the
            // newer load.
            if (isCurrent()) loading.value = false
        }
    }
}

internal fun loadLive(
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    screenState: MutableState<Screen>,
    guidePreviewItemState: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKeyState: MutableState<String>,
    guidePreviewStartedKeyState: MutableState<String>,
    liveState: MutableState<CatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJobState: MutableState<Job?>,
    liveCategoryJobState: MutableState<Job?>,
    movieCategoryJobState: MutableState<Job?>,
    seriesCategoryJobState: MutableState<Job?>,
    liveEpgLoadingIdsState: MutableState<Set<String>>,
    loadGenerationState: MutableIntState,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    liveEpgByItemIdState: MutableState<Map<String, EpgNowNext>>,
    liveEpgRequestedIdsState: MutableState<Set<String>>,
    preservePreview: Boolean = false,
) {
    // preservePreview keeps the guide preview and the loaded EPG. Otherwise the EPG cache and
    // requested set are cleared, so the reloaded rows ask for their schedules again.
    if (!preservePreview) {
        stopGuidePreview(guidePreviewItemState, playbackController, livePreviewStartedKeyState, guidePreviewStartedKeyState)
        liveEpgByItemIdState.value = emptyMap()
        liveEpgRequestedIdsState.value = emptySet()
    }
    cancelJobs(liveEpgJobs, searchJobState, liveCategoryJobState, movieCategoryJobState, seriesCategoryJobState)
    liveEpgLoadingIdsState.value = emptySet()
    // The screen switches before the connection check, so the Live screen is where the
    // missing-connection error shows.
    screenState.value = Screen.Live
    val connection = selectedConnection ?: run { errorState.value = NO_CONNECTION; return }
    launchLoad(scope, loadGenerationState, loadingState, errorState) { isCurrent ->
        val catalog = repository.liveCatalogForBrowsing(connection)
        // A catalog that arrives after a newer load or a cancel is dropped.
        if (isCurrent()) liveState.value = catalog
    }
}

internal fun loadMovies(
    connection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    movieState: MutableState<CatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    movieRefreshing: MutableState<Boolean>,
    movieRefreshMessage: MutableState<String?>,
    epgGridStateState: MutableState<EpgGridState>,
    playerGuideStateState: MutableState<EpgGridState>,
    screen: MutableState<Screen>,
    refresh: Boolean = false,
) {
    // Only the live preview is looked at here, but both started keys are reset if it was playing.
    if (livePreviewItem.value != null) stopPreview(playbackController, livePreviewStartedKey, guidePreviewStartedKey)
    livePreviewItem.value = null
    cancelJobs(liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob)
    liveEpgLoadingIds.value = emptySet()
    epgGridStateState.value = EpgGridState()
    playerGuideStateState.value = EpgGridState()
    screen.value = Screen.Movies
    val selected = connection ?: run { error.value = NO_CONNECTION; return }
    // A refresh shows movieRefreshing instead of the loading spinner, since showLoading is the
    // inverse of refresh, so the current list stays visible.
    movieRefreshing.value = refresh
    movieRefreshMessage.value = null
    launchLoad(scope, loadGeneration, loading, error, showLoading = !refresh) { isCurrent ->
        try {
            val catalog = repository.movieCatalogForBrowsing(selected, forceRefresh = refresh)
            if (isCurrent()) {
                movieState.value = catalog
                // A refresh that returns 120 items sets "Movies updated: 120 titles."
                if (refresh) movieRefreshMessage.value = "Movies updated: ${catalog.items.size} titles."
            }
        } finally {
            // This inner finally clears the refresh flag on failure too. The exception still
            // reaches launchLoad, which records the error.
            if (isCurrent()) movieRefreshing.value = false
        }
    }
}

internal fun loadSeries(
    selectedConnection: IptvConnection?,
    repository: AppRepository,
    scope: CoroutineScope,
    livePreviewItem: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    seriesState: MutableState<SeriesCatalogState>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    epgGridState: MutableState<EpgGridState>,
    playerGuideState: MutableState<EpgGridState>,
    screen: MutableState<Screen>,
    refresh: Boolean = false,
) {
    // Same steps as loadMovies, without a refresh flag, so a series refresh does show the loading
    // spinner.
    if (livePreviewItem.value != null) stopPreview(playbackController, livePreviewStartedKey, guidePreviewStartedKey)
    livePreviewItem.value = null
    cancelJobs(liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob)
    liveEpgLoadingIds.value = emptySet()
    epgGridState.value = EpgGridState()
    playerGuideState.value = EpgGridState()
    screen.value = Screen.Series
    val connection = selectedConnection ?: run { error.value = NO_CONNECTION; return }
    launchLoad(scope, loadGeneration, loading, error) { isCurrent ->
        val catalog = repository.seriesCatalogForBrowsing(connection, forceRefresh = refresh)
        if (isCurrent()) seriesState.value = catalog
    }
}

/** Opens the details of one series, returning to returnScreen. */
internal fun loadSeriesDetails(
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: AppRepository,
    screen: MutableState<Screen>,
    item: SeriesItem,
    returnScreen: Screen = Screen.Series,
    forceRefresh: Boolean = false,
) {
    // Previews and guide states are left alone here, and a missing connection returns before the
    // screen changes.
    cancelJobs(liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob)
    liveEpgLoadingIds.value = emptySet()
    val connection = selectedConnection ?: run { error.value = NO_CONNECTION; return }
    val current = screen.value
    // The focus keys come from whatever detail screen is current, so reopening or refreshing from
    // a detail screen keeps the focused episode and season. Coming from any other screen, they are
    // null.
    val focus = current as? Screen.SeriesDetail
    // A placeholder built from the item shows at once while the full details load.
    screen.value = Screen.SeriesDetail(
        com.example.firem3u.model.SeriesDetails(item), returnScreen, focus?.focusEpisodeKey, focus?.focusSeasonId
    )
    launchLoad(scope, loadGeneration, loading, error) { isCurrent ->
        val details = repository.seriesDetails(connection, item, forceRefresh)
        val shown = screen.value
        // Written only if this load is current and the same series is still shown. copy keeps the
        // returnScreen and focus keys the screen holds at that moment.
        if (isCurrent() && shown is Screen.SeriesDetail && shown.details.series.id == item.id) {
            screen.value = shown.copy(details = details)
        }
    }
}

/** Loads now/next for one live item once; the requested set keeps it from being asked again. */
internal fun IptvConnection?.loadLiveEpg(
    liveEpgJobs: MutableMap<String, Job>,
    scope: CoroutineScope,
    liveEpgLoadingIdsState: MutableState<Set<String>>,
    liveEpgRequestedIdsState: MutableState<Set<String>>,
    liveEpgByItemIdState: MutableState<Map<String, EpgNowNext>>,
    repository: AppRepository,
    item: PlaybackItem,
) {
    // A null connection does nothing and marks nothing as requested.
    val connection = this ?: return
    // The requested set is checked and filled before launching, so each item is asked for at most
    // once until that set is cleared.
    if (item.id in liveEpgRequestedIdsState.value) return
    liveEpgRequestedIdsState.value += item.id
    liveEpgLoadingIdsState.value += item.id
    // Jobs are keyed by item id so that cancelJobs can reach them.
    liveEpgJobs[item.id] = scope.launch {
        try {
            // Any failure yields null, so nothing is stored, and the row then shows the no-data
            // status.
            runCatching { repository.liveEpg(connection, item) }.getOrNull()
                ?.let { liveEpgByItemIdState.value += (item.id to it) }
        } finally {
            // Runs on success, failure and cancel, so the id never stays in the loading set once
            // its job ends.
            liveEpgLoadingIdsState.value -= item.id
            liveEpgJobs.remove(item.id)
        }
    }
}

/** Shared body of the three category loaders: the loading id names the load in flight until it ends. */
private fun <T> loadCategory(
    connection: IptvConnection?,
    scope: CoroutineScope,
    state: MutableState<T>,
    job: MutableState<Job?>,
    loadingId: MutableState<String?>,
    selectedConnectionId: MutableState<String?>,
    error: MutableState<String?>,
    categoryId: String,
    load: suspend (IptvConnection) -> T,
) {
    // A null connection returns before any state is touched, and the running job keeps going.
    val selected = connection ?: return
    job.value?.cancel()
    loadingId.value = categoryId
    // LAZY start assigns job.value before the body can run, so the ownership check in finally
    // compares against the stored job even if the body ends at once.
    job.value = scope.launch(start = CoroutineStart.LAZY) {
        try {
            val result = load(selected)
            // A result is dropped if the selected connection changed while it loaded.
            if (selectedConnectionId.value == selected.id) state.value = result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: e.toString()
        } finally {
            // A newer load (or a cancelPendingLoad) has taken the job over and owns the id.
            if (job.value === coroutineContext[Job]) loadingId.value = null
        }
    }
    // Starts the job only after it has been stored.
    job.value?.start()
}

/**
 * Each wrapper passes its own job and loading-id pair, so live, movie and series category loads
 * cancel only loads of their own kind.
 */
internal fun loadLiveCategory(
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    liveState: MutableState<CatalogState>,
    liveCategoryJob: MutableState<Job?>,
    liveCategoryLoadingId: MutableState<String?>,
    repository: AppRepository,
    selectedConnectionId: MutableState<String?>,
    error: MutableState<String?>,
    categoryId: String,
) = loadCategory(selectedConnection, scope, liveState, liveCategoryJob, liveCategoryLoadingId, selectedConnectionId, error, categoryId) {
    repository.liveCatalogCategory(it, categoryId)
}

internal fun loadMovieCategory(
    connection: IptvConnection?,
    scope: CoroutineScope,
    movieState: MutableState<CatalogState>,
    movieCategoryJob: MutableState<Job?>,
    movieCategoryLoadingId: MutableState<String?>,
    repository: AppRepository,
    selectedConnectionId: MutableState<String?>,
    error: MutableState<String?>,
    categoryId: String,
) = loadCategory(connection, scope, movieState, movieCategoryJob, movieCategoryLoadingId, selectedConnectionId, error, categoryId) {
    repository.movieCatalogCategory(it, categoryId)
}

internal fun loadSeriesCategory(
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    seriesState: MutableState<SeriesCatalogState>,
    seriesCategoryJob: MutableState<Job?>,
    seriesCategoryLoadingId: MutableState<String?>,
    repository: AppRepository,
    selectedConnectionId: MutableState<String?>,
    error: MutableState<String?>,
    categoryId: String,
) = loadCategory(selectedConnection, scope, seriesState, seriesCategoryJob, seriesCategoryLoadingId, selectedConnectionId, error, categoryId) {
    repository.seriesCatalogCategory(it, categoryId)
}

/**
 * With the flag on, the list is returned as is; otherwise region-restricted items are dropped.
 */
private fun List<PlaybackItem>.regionFiltered(showRegionRestricted: Boolean) =
    if (showRegionRestricted) this else filterNot { it.isRegionRestricted }

/**
 * Opens the TV guide: builds the channel groups from the live catalog, picks the group (the fixed
 * one, else the saved "epg-grid" position, else the current or first group) and loads its grid.
 */
internal fun loadGuide(
    connection: IptvConnection?,
    scope: CoroutineScope,
    navigationStates: State<List<NavigationState>>,
    guideSelectedGroupId: MutableState<String?>,
    guideLoadRequestedConnectionId: MutableState<String?>,
    guideReturnToLive: MutableState<Boolean>,
    playbackController: MediaController?,
    livePreviewStartedKey: MutableState<String>,
    guidePreviewStartedKey: MutableState<String>,
    guidePreviewItem: MutableState<PlaybackItem?>,
    liveEpgJobs: MutableMap<String, Job>,
    searchJob: MutableState<Job?>,
    liveCategoryJob: MutableState<Job?>,
    movieCategoryJob: MutableState<Job?>,
    seriesCategoryJob: MutableState<Job?>,
    liveEpgLoadingIds: MutableState<Set<String>>,
    loadGeneration: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    screen: MutableState<Screen>,
    repository: AppRepository,
    favoriteKeys: Set<String>,
    liveState: MutableState<CatalogState>,
    showRegionRestrictedChannels: State<Boolean>,
    guideGroups: MutableState<List<CableGuideGroup>>,
    epgGridState: MutableState<EpgGridState>,
    showLoading: Boolean = true,
    allMode: Boolean = false,
    fixedGroupId: String? = null,
    runPermissions: Boolean = false,
) {
    // Work done only when entering from another screen: it records whether the guide was opened
    // from Live and stops any preview. A reload while on the guide keeps that flag.
    if (screen.value != Screen.EpgGrid) {
        guideReturnToLive.value = screen.value == Screen.Live
        stopPreview(playbackController, livePreviewStartedKey, guidePreviewStartedKey)
        screen.value = Screen.EpgGrid
    }
    // The guide preview is stopped on every call, including reloads while on the guide.
    stopGuidePreview(guidePreviewItem, playbackController, livePreviewStartedKey, guidePreviewStartedKey)
    cancelJobs(liveEpgJobs, searchJob, liveCategoryJob, movieCategoryJob, seriesCategoryJob)
    liveEpgLoadingIds.value = emptySet()
    val selected = connection ?: run { error.value = NO_CONNECTION; return }
    // Recorded before the load starts, even though the load may later turn out stale.
    guideLoadRequestedConnectionId.value = selected.id
    launchLoad(scope, loadGeneration, loading, error, showLoading) { isCurrent ->
        val cached = liveState.value.takeIf { state -> state.items.any { it.sourceConnectionId == selected.id } }
        val browsed = cached ?: repository.liveCatalogForBrowsing(selected).also { if (isCurrent()) liveState.value = it }
        // The guide counts the channels of every group, so a catalog loaded one group at a time is loaded whole.
        val catalog = if (browsed.isComplete) browsed else repository.liveCatalog(selected)
        val channels = catalog.items.regionFiltered(showRegionRestrictedChannels.value)
        // The "all" category holds every channel.
        val groups = catalog.categories.map { category ->
            CableGuideGroup(category, if (category.id == "all") channels.size else channels.count { it.categoryId == category.id })
        }
        val savedGroupId = navigationStates.value
            .firstOrNull { it.sourceConnectionId == selected.id && it.destination == "epg-grid" }?.groupId
        // Only the first non-null candidate is checked. If the fixed id is null and the saved id
        // is not among the groups, the first group is used, even when guideSelectedGroupId is
        // valid. No groups gives null.
        val groupId = (fixedGroupId ?: savedGroupId ?: guideSelectedGroupId.value)
            ?.takeIf { id -> groups.any { it.category.id == id } } ?: groups.firstOrNull()?.category?.id
        // All channels are used when there is no group, the "all" group, or allMode without a
        // fixed group. The chosen group is still recorded as selected.
        val groupChannels = if (groupId == null || groupId == "all" || (allMode && fixedGroupId == null)) channels
            else channels.filter { it.categoryId == groupId }
        // The grid is fetched without a staleness check, and a stale result is simply discarded
        // below.
        val grid = repository.liveEpgGrid(selected, groupChannels)
        if (isCurrent()) {
            guideGroups.value = groups
            guideSelectedGroupId.value = groupId
            // Groups, selection and grid are written together, so the guide never mixes two loads.
            epgGridState.value = grid
        }
    }
}

/** Loads the guide shown inside the player: the live channels, the playing item's category first. */
internal fun loadPlayerGuide(
    selectedConnection: IptvConnection?,
    scope: CoroutineScope,
    connections: State<List<IptvConnection>>,
    playerGuideLoadGeneration: MutableIntState,
    playerGuideLoading: MutableState<Boolean>,
    playerGuideError: MutableState<String?>,
    repository: AppRepository,
    liveState: MutableState<CatalogState>,
    showRegionRestrictedChannels: State<Boolean>,
    playerGuideState: MutableState<EpgGridState>,
    item: PlaybackItem,
    forceRefresh: Boolean,
) {
    // Uses the playing item's connection, else the selected one. With neither, nothing loads and
    // no error is set.
    val connection = connections.value.firstOrNull { it.id == item.sourceConnectionId } ?: selectedConnection ?: return
    // Its own generation, loading and error states keep it apart from catalog loads, which it
    // neither invalidates nor shows a spinner for.
    launchLoad(scope, playerGuideLoadGeneration, playerGuideLoading, playerGuideError) { isCurrent ->
        val cached = liveState.value.takeIf { !forceRefresh && it.items.any { live -> live.sourceConnectionId == connection.id } }
        // A fresh catalog goes into liveState only for the selected connection, so another
        // connection's channels never replace the browsing list.
        val browsed = cached ?: repository.liveCatalogForBrowsing(connection, forceRefresh)
            .also { if (isCurrent() && connection.id == selectedConnection?.id) liveState.value = it }
        // A catalog loaded one group at a time is loaded whole, so that every group is offered.
        val catalog = if (browsed.isComplete) browsed else repository.liveCatalog(connection, forceRefresh)
        val channels = catalog.items.regionFiltered(showRegionRestrictedChannels.value)
        // Every group is offered in the guide; the playing item's comes first, within the grid's channel limit.
        val grid = repository.liveEpgGrid(connection, channels.sortedBy { it.categoryId != item.categoryId })
        if (isCurrent()) playerGuideState.value = grid
    }
}

/** Runs a search; partial results arrive through onUpdate, and only the newest search may write. */
internal fun IptvConnection?.searchCatalog(
    scope: CoroutineScope,
    livePreviewItemState: MutableState<PlaybackItem?>,
    playbackController: MediaController?,
    livePreviewStartedKeyState: MutableState<String>,
    guidePreviewStartedKeyState: MutableState<String>,
    searchJobState: MutableState<Job?>,
    searchGenerationState: MutableIntState,
    searchStateState: MutableState<SearchState>,
    repository: AppRepository,
    query: String,
) {
    // Starting a search stops any live preview, and the previous search job is cancelled just
    // below.
    if (livePreviewItemState.value != null) stopPreview(playbackController, livePreviewStartedKeyState, guidePreviewStartedKeyState)
    livePreviewItemState.value = null
    searchJobState.value?.cancel()
    // The counter is bumped before the blank check, so even a cleared query silences the older
    // search's callbacks.
    val generation = ++searchGenerationState.intValue
    val connection = this
    if (connection == null || query.isBlank()) {
        // A null connection or blank query resets to an empty SearchState with no job.
        searchStateState.value = SearchState()
        searchJobState.value = null
        return
    }
    val isCurrent = { searchGenerationState.intValue == generation }
    searchJobState.value = scope.launch {
        // Partial results are written through this callback only while this search is the newest.
        val result = repository.search(connection, query, false) { if (isCurrent()) searchStateState.value = it }
        if (isCurrent()) searchStateState.value = result
    }
}

/** The draft changed: the running search no longer answers it. */
internal fun cancelSearchForDraftChange(
    searchJobState: MutableState<Job?>,
    searchStateState: MutableState<SearchState>,
    searchGenerationState: MutableIntState,
) {
    searchJobState.value?.cancel()
    searchJobState.value = null
    // The bump stops the cancelled search's callbacks. The line below keeps the shown results but
    // empties pendingCatalogs, so nothing looks as if it were still loading.
    searchGenerationState.intValue++
    searchStateState.value = searchStateState.value.copy(pendingCatalogs = emptySet())
}
