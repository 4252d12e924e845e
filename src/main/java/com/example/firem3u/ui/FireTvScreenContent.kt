/*
 * Chooses which screen to compose from the current Screen value and wires that screen's callbacks.
 * Each branch reads .value from the shared state holders it needs, builds action objects from
 * those same holders, and passes both into one screen composable. A few callbacks are cached in
 * the composition and kept across passes, some keyed on the screen holder and some on nothing; the
 * rest are built again on every pass. State is shared because the same holder objects go to many
 * actions and to FireTvHomeContent, so a write through one is seen by every reader on the next
 * recomposition. Every branch opens and closes its own replace group, so switching screens drops
 * the old branch's cached callbacks.
 */
package com.example.firem3u.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.media3.session.MediaController
import android.content.Context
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
 * Holds everything one screen pass needs. Plain values such as current, selectedConnection,
 * favoriteKeys and the visible lists are fixed for this instance, while the MutableState and State
 * holders are shared and read or written through .value. Many parameters share a type, such as
 * MutableState<Job?> or MutableState<String?>, so a call that swaps two of them still compiles;
 * here and in the action constructors below, each argument list must follow its own constructor's
 * order.
 */
internal class FireTvScreenContent(
    private val current: Screen,
    private val screenDelegate: MutableState<Screen>,
    private val playbackController: MediaController?,
    private val favoriteKeys: Set<String>,
    private val visibleMovies: List<PlaybackItem>,
    private val visibleSeries: List<SeriesItem>,
    private val visibleFavorites: List<PlaybackItem>,
    private val visibleHistory: List<WatchHistoryItem>,
    private val visibleSearchPlayback: List<PlaybackItem>,
    private val visibleSearchSeries: List<SeriesItem>,
    private val weatherRepository: WeatherRepository,
    private val secondaryRoutesDelegate: MutableState<List<Screen>>,
    private val repository: AppRepository,
    private val store: ConnectionStore,
    private val selectedConnectionIdDelegate: MutableState<String?>,
    private val visibleProgress: List<WatchProgress>,
    private val connectionsDelegate: State<List<IptvConnection>>,
    private val liveStateDelegate: MutableState<CatalogState>,
    private val loadingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val weatherStateDelegate: State<WeatherState>,
    private val scope: CoroutineScope,
    private val livePreviewItemDelegate: MutableState<PlaybackItem?>,
    private val livePreviewStartedKeyDelegate: MutableState<String>,
    private val guidePreviewStartedKeyDelegate: MutableState<String>,
    private val guidePreviewItemDelegate: MutableState<PlaybackItem?>,
    private val liveEpgJobs: MutableMap<String, Job>,
    private val searchJobDelegate: MutableState<Job?>,
    private val searchGenerationDelegate: MutableIntState,
    private val liveCategoryJobDelegate: MutableState<Job?>,
    private val movieCategoryJobDelegate: MutableState<Job?>,
    private val seriesCategoryJobDelegate: MutableState<Job?>,
    private val liveCategoryLoadingIdDelegate: MutableState<String?>,
    private val movieCategoryLoadingIdDelegate: MutableState<String?>,
    private val seriesCategoryLoadingIdDelegate: MutableState<String?>,
    private val liveEpgLoadingIdsDelegate: MutableState<Set<String>>,
    private val loadGenerationDelegate: MutableIntState,
    private val epgGridStateDelegate: MutableState<EpgGridState>,
    private val guideGroupsDelegate: MutableState<List<CableGuideGroup>>,
    private val guideSelectedGroupIdDelegate: MutableState<String?>,
    private val playerGuideStateDelegate: MutableState<EpgGridState>,
    private val liveEpgByItemIdDelegate: MutableState<Map<String, EpgNowNext>>,
    private val liveEpgRequestedIdsDelegate: MutableState<Set<String>>,
    private val selectedConnection: IptvConnection?,
    private val movieStateDelegate: MutableState<CatalogState>,
    private val movieRefreshingDelegate: MutableState<Boolean>,
    private val movieRefreshMessageDelegate: MutableState<String?>,
    private val seriesStateDelegate: MutableState<SeriesCatalogState>,
    private val navigationStatesDelegate: State<List<NavigationState>>,
    private val guideLoadRequestedConnectionIdDelegate: MutableState<String?>,
    private val guideReturnToLiveDelegate: MutableState<Boolean>,
    private val showRegionRestrictedChannelsDelegate: State<Boolean>,
    private val catalogSearchResetTokenDelegate: MutableState<String>,
    private val watchProgressDelegate: State<List<WatchProgress>>,
    private val userCollectionsDelegate: State<List<UserCollection>>,
    private val hiddenItemKeysDelegate: State<Set<String>>,
    private val pinnedGroupIdsDelegate: State<List<String>>,
    private val portugueseCatalogOnlyDelegate: State<Boolean>,
    private val searchStateDelegate: MutableState<SearchState>,
    private val watchHistoryDelegate: State<List<WatchHistoryItem>>,
    private val updateStateDelegate: State<UpdateUiState>,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val updateManager: UpdateManager,
    private val context: Context,
    private val playerGuideLoadingDelegate: MutableState<Boolean>,
    private val playerGuideErrorDelegate: MutableState<String?>,
    private val playerGuideLoadGenerationDelegate: MutableIntState
) {
  // Runs once per composition pass of this content. changed is fixed at 0: no change bits come from
  // the caller, so the body always runs.
  @Composable
  operator fun invoke() {
    // Every group started below is opened and closed on this composer.
    val composer = currentComposer
    val changed = 0
    // Records tooling metadata for the group; it does not change what is drawn or remembered.
    sourceInformation(composer, "C:FireTvApp.kt#sen1wa")
    // With changed = 0, 0 and 0xb is 0, not 2, so the left operand is true and composer.skipping
    // is not consulted by this check.
    if ((changed and 0xb) != 2 || !composer.skipping) {
      // Start and end each check isTraceInProgress on their own, around the whole screen choice.
      if (isTraceInProgress()) {
        traceEventStart(-207937551, changed, -1,
            "com.example.firem3u.ui.FireTvContent.<anonymous>.<anonymous>.<anonymous> (FireTvApp.kt:1442)")
      }
      // The is-checks run in order and the first match wins; a Screen that matches none falls
      // through to the final empty group.
      if (current is Screen.Home) {
        // Each branch uses its own group key, so when current changes to another screen type the
        // old branch's group, with its remembered callbacks and saveable holder, is replaced
        // rather than reused by position.
        composer.startReplaceGroup(-1308830604)
        sourceInformation(composer, "1444@66080L29,1445@66205L2767,1445@66144L2828")
        // The holder is remembered inside the Home group, so it lasts across recompositions while
        // Home stays current.
        val saveableStateHolder = rememberSaveableStateHolder()
        // Saved UI state is kept per key: with selected id "a" Home state lives under "a",
        // switching to "b" shows separate state and switching back restores the "a" state; with no
        // selection everything shares the "no-provider" key.
        val key = selectedConnectionIdDelegate.value ?: "no-provider"
        saveableStateHolder.SaveableStateProvider(key) {
            // Home gets the holders themselves rather than their values, so anything it writes,
            // such as the screen or the selection, is seen by the other branches on the next
            // recomposition.
            FireTvHomeContent(visibleFavorites, visibleMovies, visibleHistory, visibleProgress,
            screenDelegate, secondaryRoutesDelegate, connectionsDelegate,
            selectedConnectionIdDelegate, liveStateDelegate, loadingDelegate, errorDelegate,
            weatherStateDelegate, scope, livePreviewItemDelegate, playbackController,
            livePreviewStartedKeyDelegate, guidePreviewStartedKeyDelegate,
            guidePreviewItemDelegate, liveEpgJobs, searchJobDelegate, searchGenerationDelegate,
            liveCategoryJobDelegate, movieCategoryJobDelegate, seriesCategoryJobDelegate,
            liveCategoryLoadingIdDelegate, movieCategoryLoadingIdDelegate,
            seriesCategoryLoadingIdDelegate, liveEpgLoadingIdsDelegate,
            loadGenerationDelegate, epgGridStateDelegate, guideGroupsDelegate,
            guideSelectedGroupIdDelegate, playerGuideStateDelegate, liveEpgByItemIdDelegate,
            liveEpgRequestedIdsDelegate, store, selectedConnection, repository,
            movieStateDelegate, movieRefreshingDelegate, movieRefreshMessageDelegate,
            seriesStateDelegate, navigationStatesDelegate, guideLoadRequestedConnectionIdDelegate,
            guideReturnToLiveDelegate, favoriteKeys, showRegionRestrictedChannelsDelegate)
        }
        // Each startReplaceGroup is matched by exactly one endReplaceGroup on the same path; an
        // unbalanced pair breaks the composition's group structure.
        composer.endReplaceGroup()
      } else if (current is Screen.Live) {
        composer.startReplaceGroup(96421899)
        sourceInformation(composer, "1511@69389L53,1512@69482L444,1503@69014L2625")
        // Reading .value during composition subscribes this pass to the holder, so a write to the
        // reset token, live state, loading flag or error recomposes this screen.
        val searchQuery = catalogSearchResetTokenDelegate.value
        val state = liveStateDelegate.value
        val loading = loadingDelegate.value
        val error = errorDelegate.value
        // The back action receives both preview holders, the controller, every job holder, the
        // three category loading-id holders, the EPG loading set, both generation counters, the
        // guide and EPG holders and the screen holder; it is rebuilt on every pass.
        val onBack = ReturnToHomeAction(
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                epgGridStateDelegate,
                guideGroupsDelegate,
                guideSelectedGroupIdDelegate,
                playerGuideStateDelegate,
                liveEpgByItemIdDelegate,
                liveEpgRequestedIdsDelegate,
                screenDelegate,
        )
        // Cached callback: composer.changed compares screenState with the value stored on the
        // previous pass, and a new OpenLivePlayerAction is built only on the first pass or when
        // screenState no longer equals the stored one; otherwise CatalogScreen gets the same
        // instance each time.
        composer.startReplaceGroup(96431327)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val screenState = screenDelegate
        val playRemembered =
                composer.changed(screenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenLivePlayerAction(screenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        // The cast checks only that the object is a Function1; the PlaybackItem and Unit type
        // arguments are erased and not checked at run time.
        val onPlay = playRemembered as Function1<PlaybackItem, Unit>
        composer.startReplaceGroup(96434694)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val previewRemembered =
                composer.changed(screenDelegate)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    // Only screenDelegate is the key here; livePreviewItemDelegate
                                    // is captured when the handler is first built and stays with
                                    // it.
                                    val value = LivePreviewClickHandler(livePreviewItemDelegate, screenDelegate)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onPreview = previewRemembered as Function1<PlaybackItem, Unit>
        // previewItem and the EPG values below are snapshots for this pass; the actions that work
        // on them receive the holders instead.
        val previewItem = livePreviewItemDelegate.value
        val mediaController = playbackController
        val favoriteKeySet = favoriteKeys
        // Built without remember, so each recomposition passes a new toggle object to
        // CatalogScreen.
        val onToggleFavorite = ToggleFavoriteFromLive(scope, store)
        val epgByItemId = liveEpgByItemIdDelegate.value
        val requestedIds = liveEpgRequestedIdsDelegate.value
        val loadingIds = liveEpgLoadingIdsDelegate.value
        // selectedConnection is this instance's value, so the EPG loader keeps the connection
        // chosen when it was built; liveEpgJobs is the same map given to the back, guide and
        // reload actions.
        val onLoadEpg = LoadLiveEpgForItem(
                selectedConnection,
                liveEpgJobs,
                scope,
                liveEpgLoadingIdsDelegate,
                liveEpgRequestedIdsDelegate,
                liveEpgByItemIdDelegate,
                repository,
        )
        // The guide callback receives the navigation states, the guide group, selection and grid
        // holders, the live state, the region setting and favoriteKeys, together with the job,
        // loading and preview holders.
        val onOpenTvGuide = GuideLoadCallback(
                selectedConnection,
                scope,
                navigationStatesDelegate,
                guideSelectedGroupIdDelegate,
                guideLoadRequestedConnectionIdDelegate,
                guideReturnToLiveDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                screenDelegate,
                repository,
                favoriteKeys,
                liveStateDelegate,
                showRegionRestrictedChannelsDelegate,
                guideGroupsDelegate,
                epgGridStateDelegate,
        )
        // Reload is a separate action from onRefresh, which Live leaves null; it receives
        // liveStateDelegate and both EPG maps along with loadGenerationDelegate.
        val onReload = FireTvLoadLiveAction(
                selectedConnection,
                repository,
                scope,
                screenDelegate,
                guidePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                liveStateDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                liveEpgByItemIdDelegate,
                liveEpgRequestedIdsDelegate,
        )
        // Region visibility becomes the default for including restricted channels; Movies always
        // pass false.
        val showRegionRestrictedChannels = showRegionRestrictedChannelsDelegate.value
        val categoryLoadingId = liveCategoryLoadingIdDelegate.value
        // Category loading has its own job holder and loading id, apart from the shared loading
        // flag, and also gets selectedConnectionIdDelegate as a holder.
        val onLoadCategory = LiveCategoryLoader(
                selectedConnection,
                scope,
                liveStateDelegate,
                liveCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                repository,
                selectedConnectionIdDelegate,
                errorDelegate,
        )
        // Only progress from the selected connection is kept: with selected id "a" and entries
        // from "a" and "b", only the "a" entries remain. A null selection matches only null ids.
        // The same filter repeats for Movies, Series and SeriesDetail.
        val watchProgress = watchProgressDelegate.value.filter {
            it.item.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        // Collections use the same connection match, on the collection's own sourceConnectionId
        // rather than on an item's.
        val userCollections = userCollectionsDelegate.value.filter {
            it.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        // Hidden keys go through unfiltered; the connection-prefix match used by Settings is not
        // applied here.
        val hiddenItemKeys = hiddenItemKeysDelegate.value
        // These store-writing actions each receive only scope and store.
        val onSaveCollection = CollectionSaver(scope, store)
        val onSaveCollections = CollectionsSaver(scope, store)
        val onSaveNavigationState = NavigationStateSaver(scope, store)
        // firstOrNull picks the first saved state for this connection with destination "live"; if
        // several match the earlier one wins, and none gives null.
        val navigationState = navigationStatesDelegate.value.firstOrNull {
            it.sourceConnectionId == selectedConnectionIdDelegate.value && it.destination == "live"
        }
        // toggleHiddenAction returns a new lambda on every call, so each pass hands a new callback
        // to the screen.
        val onToggleHidden = toggleHiddenAction(scope, store)
        // forProvider gets the whole pinned list and the selected id; its result is what the
        // screen receives as pinnedCategoryIds.
        val pinnedCategoryIds = forProvider(pinnedGroupIdsDelegate.value, selectedConnectionIdDelegate.value)
        // The updater gets the pinned and selection holders rather than this pass's values.
        val onSavePinnedCategories = PinnedGroupsUpdater(
                scope,
                store,
                pinnedGroupIdsDelegate,
                selectedConnectionIdDelegate,
        )
        // Live TV passes null for refresh and footer, so no refresh action is offered. It is the
        // only catalog here wired to preview, EPG and the TV guide, and it never keeps to
        // Portuguese titles.
        CatalogScreen(title = "Live TV", searchQuery = searchQuery, state = state, isLoading = loading, errorMessage = error, emptyMessage = "No live streams loaded.", footerMessage = null, onRefresh = null, onBack = onBack, onPlay = onPlay, onPreview = onPreview, previewItem = previewItem, mediaController = mediaController, favoriteKeys = favoriteKeySet, onToggleFavorite = onToggleFavorite, epgByItemId = epgByItemId, epgRequestedItemIds = requestedIds, epgLoadingItemIds = loadingIds, onLoadEpg = onLoadEpg, onOpenTvGuide = onOpenTvGuide, onReload = onReload, portugueseCatalogOnly = false, includeRegionRestrictedByDefault = showRegionRestrictedChannels, categoryLoadingId = categoryLoadingId, onLoadCategory = onLoadCategory, watchProgress = watchProgress, userCollections = userCollections, hiddenItemKeys = hiddenItemKeys, onSaveCollection = onSaveCollection, onSaveCollections = onSaveCollections, onSaveNavigationState = onSaveNavigationState, volatileNavigationState = navigationState, onToggleHidden = onToggleHidden, pinnedCategoryIds = pinnedCategoryIds, onSavePinnedCategories = onSavePinnedCategories)
        composer.endReplaceGroup()
      } else if (current is Screen.EpgGrid) {
        composer.startReplaceGroup(96505770)
        sourceInformation(composer, "1564@72621L25,1565@72673L296,1544@71670L1504")
        // The guide reads its grid state, groups and selected group, plus the same loading and
        // error holders that Live and Movies read.
        val state = epgGridStateDelegate.value
        val groups = guideGroupsDelegate.value
        val selectedGroupId = guideSelectedGroupIdDelegate.value
        val loading = loadingDelegate.value
        val error = errorDelegate.value
        val mediaController = playbackController
        val previewItem = guidePreviewItemDelegate.value
        // Guide position is stored under destination "epg-grid", apart from the "live" entry for
        // the same connection.
        val navigationState = navigationStatesDelegate.value.firstOrNull {
            it.sourceConnectionId == selectedConnectionIdDelegate.value && it.destination == "epg-grid"
        }
        // Back from the guide gets guideReturnToLiveDelegate and the screen holder, but unlike the
        // Live back action no livePreviewItemDelegate and none of the guide group, grid or EPG map
        // holders.
        val onBack = StopPreviewAndLoadsHandler(
                guidePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                guideReturnToLiveDelegate,
                screenDelegate,
        )
        // Retry and group selection take the same holders, but retry lists
        // guideSelectedGroupIdDelegate first while group selection puts it after
        // navigationStatesDelegate; keep each list in its own constructor's order.
        val onRetry = LoadGuideForConnectionAction(
                guideSelectedGroupIdDelegate,
                selectedConnection,
                scope,
                navigationStatesDelegate,
                guideLoadRequestedConnectionIdDelegate,
                guideReturnToLiveDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                screenDelegate,
                repository,
                favoriteKeys,
                liveStateDelegate,
                showRegionRestrictedChannelsDelegate,
                guideGroupsDelegate,
                epgGridStateDelegate,
        )
        // Same arguments in the same order as the Live screen's onOpenTvGuide callback.
        val onSelectGroup = LoadGuideForCategoryAction(
                selectedConnection,
                scope,
                navigationStatesDelegate,
                guideSelectedGroupIdDelegate,
                guideLoadRequestedConnectionIdDelegate,
                guideReturnToLiveDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                screenDelegate,
                repository,
                favoriteKeys,
                liveStateDelegate,
                showRegionRestrictedChannelsDelegate,
                guideGroupsDelegate,
                epgGridStateDelegate,
        )
        composer.startReplaceGroup(96534723)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val previewState = guidePreviewItemDelegate
        // created once and kept for the lifetime of this group
        val previewRemembered =
                composer.rememberedValue().let { cached ->
                    if (cached === Composer.Companion.Empty) {
                        val value = SetGuidePreviewItemAction(previewState)
                        composer.updateRememberedValue(value)
                        value
                    } else {
                        cached
                    }
                }
        composer.endReplaceGroup()
        // With no key, the guidePreviewItemDelegate captured on the first pass is the one this
        // setter keeps for as long as the guide group stays.
        val onPreview = previewRemembered as Function1<PlaybackItem, Unit>
        composer.startReplaceGroup(96536658)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val openPlayerRemembered =
                composer.changed(screenDelegate)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    // Rebuilt only when screenDelegate changes;
                                    // guidePreviewItemDelegate is captured when the action is
                                    // first built.
                                    val value = OpenPlayerFromGuideAction(guidePreviewItemDelegate, screenDelegate)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onOpenPlayer = openPlayerRemembered as Function1<PlaybackItem, Unit>
        // onSaveNavigationState and onToggleFavorite are built inline, so each recomposition passes
        // new objects.
        CableGuideScreen(state = state, groups = groups, selectedGroupId = selectedGroupId, loading = loading, error = error, mediaController = mediaController, previewItem = previewItem, volatileNavigationState = navigationState, onBack = onBack, onRetry = onRetry, onSelectGroup = onSelectGroup, onPreview = onPreview, onOpenPlayer = onOpenPlayer, onSaveNavigationState = SaveNavigationStateHandler(scope, store), favoriteKeys = favoriteKeys, onToggleFavorite = ToggleFavoriteAction(scope, store))
        composer.endReplaceGroup()
      } else if (current is Screen.Movies) {
        composer.startReplaceGroup(-1301753118)
        sourceInformation(composer, "1587@73844L45,1576@73204L1942")
        val searchQuery = catalogSearchResetTokenDelegate.value
        // copy swaps in the already filtered visibleMovies and keeps the other fields;
        // movieStateDelegate itself is not written.
        val state = movieStateDelegate.value.copy(items = visibleMovies)
        // The portuguese-only setting is read here and passed on; Live passes false instead.
        val portugueseOnly = portugueseCatalogOnlyDelegate.value
        val loading = loadingDelegate.value
        val error = errorDelegate.value
        // The refresh message becomes the footer, text that Live never receives.
        val refreshMessage = movieRefreshMessageDelegate.value
        val categoryLoadingId = movieCategoryLoadingIdDelegate.value
        val watchProgress = watchProgressDelegate.value.filter {
            it.item.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        val userCollections = userCollectionsDelegate.value.filter {
            it.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        val hiddenItemKeys = hiddenItemKeysDelegate.value
        val navigationState = navigationStatesDelegate.value.firstOrNull {
            it.sourceConnectionId == selectedConnectionIdDelegate.value && it.destination == "movies"
        }
        val pinnedCategoryIds = forProvider(pinnedGroupIdsDelegate.value, selectedConnectionIdDelegate.value)
        // onRefresh and onReload are two distinct actions built from the same holders in different
        // orders: MovieRefreshAction takes movieRefreshingDelegate first, ReloadMoviesAction takes
        // it after errorDelegate.
        val onReloadMovies = MovieRefreshAction(
                movieRefreshingDelegate,
                selectedConnection,
                repository,
                scope,
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                movieStateDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                movieRefreshMessageDelegate,
                epgGridStateDelegate,
                playerGuideStateDelegate,
                screenDelegate,
        )
        // Receives the same holders in the same order as the Live back action.
        val onBack = ReleaseHomeAction(
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                epgGridStateDelegate,
                guideGroupsDelegate,
                guideSelectedGroupIdDelegate,
                playerGuideStateDelegate,
                liveEpgByItemIdDelegate,
                liveEpgRequestedIdsDelegate,
                screenDelegate,
        )
        // Cached like the Live play callback, keyed on the screen holder.
        composer.startReplaceGroup(96573879)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val screenState = screenDelegate
        val playRemembered =
                composer.changed(screenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenMoviePlayerAction(screenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onPlay = playRemembered as Function1<PlaybackItem, Unit>
        // Movies pass null for preview, controller and every EPG callback, so items get no inline
        // preview. portugueseCatalogOnly follows the portuguese-only setting.
        CatalogScreen(title = "Movies", searchQuery = searchQuery, state = state, isLoading = loading, errorMessage = error, emptyMessage = "This connection has no movies, or movies have not loaded.", footerMessage = refreshMessage, onRefresh = onReloadMovies, onBack = onBack, onPlay = onPlay, onPreview = null, previewItem = null, mediaController = null, favoriteKeys = favoriteKeys, onToggleFavorite = ToggleFavoriteAction(scope, store), epgByItemId = null, epgRequestedItemIds = null, epgLoadingItemIds = null, onLoadEpg = null, onOpenTvGuide = null, onReload = ReloadMoviesAction(selectedConnection, repository, scope, livePreviewItemDelegate, playbackController, livePreviewStartedKeyDelegate, guidePreviewStartedKeyDelegate, movieStateDelegate, liveEpgJobs, searchJobDelegate, liveCategoryJobDelegate, movieCategoryJobDelegate, seriesCategoryJobDelegate, liveEpgLoadingIdsDelegate, loadGenerationDelegate, loadingDelegate, errorDelegate, movieRefreshingDelegate, movieRefreshMessageDelegate, epgGridStateDelegate, playerGuideStateDelegate, screenDelegate), portugueseCatalogOnly = portugueseOnly, includeRegionRestrictedByDefault = false, categoryLoadingId = categoryLoadingId, onLoadCategory = LoadMovieCategoryAction(selectedConnection, scope, movieStateDelegate, movieCategoryJobDelegate, movieCategoryLoadingIdDelegate, repository, selectedConnectionIdDelegate, errorDelegate), watchProgress = watchProgress, userCollections = userCollections, hiddenItemKeys = hiddenItemKeys, onSaveCollection = SaveCollectionHandler(scope, store), onSaveCollections = SaveCollectionsHandler(scope, store), onSaveNavigationState = SaveNavigationStateAction(scope, store), volatileNavigationState = navigationState, onToggleHidden = toggleHiddenAction(scope, store), pinnedCategoryIds = pinnedCategoryIds, onSavePinnedCategories = SetPinnedGroupsHandler(scope, store, pinnedGroupIdsDelegate, selectedConnectionIdDelegate))
        composer.endReplaceGroup()
      } else if (current is Screen.Series) {
        composer.startReplaceGroup(96617735)
        sourceInformation(composer, "1604@75176L1277")
        val searchQuery = catalogSearchResetTokenDelegate.value
        // As with Movies, the series state is a copy with visibleSeries as items; the holder is
        // not written.
        val state = seriesStateDelegate.value.copy(items = visibleSeries)
        val portugueseOnly = portugueseCatalogOnlyDelegate.value
        val loading = loadingDelegate.value
        val error = errorDelegate.value
        // onReload here receives exactly the holders, in the same order, that the back actions for
        // Live and Movies receive; onRetry below is the one given seriesStateDelegate and the
        // repository.
        val onReload = HomeNavigationAction(
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                guidePreviewItemDelegate,
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                epgGridStateDelegate,
                guideGroupsDelegate,
                guideSelectedGroupIdDelegate,
                playerGuideStateDelegate,
                liveEpgByItemIdDelegate,
                liveEpgRequestedIdsDelegate,
                screenDelegate,
        )
        // Retry takes seriesStateDelegate and both guide state holders but none of the movie
        // refresh holders.
        val onRetry = SeriesLoadAction(
                selectedConnection,
                repository,
                scope,
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                seriesStateDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                epgGridStateDelegate,
                playerGuideStateDelegate,
                screenDelegate,
        )
        // Opening a series gets the job, loading and screen holders plus the repository, but no
        // preview holders; Search's onOpenSeries receives the same list in the same order.
        val onOpenSeries = SeriesDetailsSelectAction(
                selectedConnection,
                scope,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                repository,
                screenDelegate,
        )
        // Series has its own category loading id and job holder, so its category loads are tracked
        // apart from the live and movie ones.
        val categoryLoadingId = seriesCategoryLoadingIdDelegate.value
        val onLoadCategory = SeriesCategorySelectAction(
                selectedConnection,
                scope,
                seriesStateDelegate,
                seriesCategoryJobDelegate,
                seriesCategoryLoadingIdDelegate,
                repository,
                selectedConnectionIdDelegate,
                errorDelegate,
        )
        val watchProgress = watchProgressDelegate.value.filter {
            it.item.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        val userCollections = userCollectionsDelegate.value.filter {
            it.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        // Saved under destination "series".
        val navigationState = navigationStatesDelegate.value.firstOrNull {
            it.sourceConnectionId == selectedConnectionIdDelegate.value && it.destination == "series"
        }
        // Series gets no hidden-item or collection-save callbacks; only navigation state and
        // pinned categories are saved from this screen.
        val onSaveNavigationState = LaunchSaveNavigationStateAction(scope, store)
        val pinnedCategoryIds = forProvider(pinnedGroupIdsDelegate.value, selectedConnectionIdDelegate.value)
        val onSavePinnedCategories = SavePinnedGroupsAction(
                scope,
                store,
                pinnedGroupIdsDelegate,
                selectedConnectionIdDelegate,
        )
        SeriesCatalogScreen(searchQuery = searchQuery, state = state, portugueseOnly = portugueseOnly, isLoading = loading, errorMessage = error, onReload = onReload, onRetry = onRetry, onOpenSeries = onOpenSeries, categoryLoadingId = categoryLoadingId, onLoadCategory = onLoadCategory, watchProgress = watchProgress, userCollections = userCollections, volatileNavigationState = navigationState, onSaveNavigationState = onSaveNavigationState, pinnedCategoryIds = pinnedCategoryIds, onSavePinnedCategories = onSavePinnedCategories)
        composer.endReplaceGroup()
      } else if (current is Screen.SeriesDetail) {
        composer.startReplaceGroup(96659571)
        sourceInformation(composer, "1622@76492L1001")
        // current is a private val, so the is-check above smart-casts it.
        val details = current.details
        // loading and error are the same holders every catalog screen reads.
        val loading = loadingDelegate.value
        val error = errorDelegate.value
        // Back from detail receives the SeriesDetail value itself and the job and loading holders,
        // but no preview holders, controller or guide holders.
        val onBack = SeriesDetailBackAction(
                current,
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                screenDelegate,
        )
        // Retry receives current together with selectedConnection and the repository.
        val onRetry = SeriesDetailRetryAction(
                current,
                selectedConnection,
                scope,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                repository,
                screenDelegate,
        )
        // The focus hints come from the screen value, so they stay as long as this SeriesDetail is
        // current.
        val focusEpisodeKey = current.focusEpisodeKey
        val focusSeasonId = current.focusSeasonId
        // Playing an episode gets current, which carries the details and focus hints, along with
        // the screen holder.
        val onOpenPlayer = OpenEpisodePlayerAction(current, screenDelegate)
        val favoriteKeySet = favoriteKeys
        val onToggleFavorite = ToggleFavoriteFromSeriesDetail(scope, store)
        // Progress here is filtered by connection only, not by series, so entries from other
        // series of the same connection also reach the detail screen.
        val watchProgress = watchProgressDelegate.value.filter {
            it.item.sourceConnectionId == selectedConnectionIdDelegate.value
        }
        // The watched and continue-watching callbacks are built inline, so new instances go to the
        // screen on each pass.
        SeriesDetailScreen(details = details, loading = loading, error = error, onRetry = onRetry, onBack = onBack, focusEpisodeKey = focusEpisodeKey, focusSeasonId = focusSeasonId, onOpenPlayer = onOpenPlayer, favoriteKeys = favoriteKeySet, onToggleFavorite = onToggleFavorite, watchProgress = watchProgress, onSetWatched = MarkWatchedAction(scope, store), onRemoveFromContinue = RemoveFromContinueWatchingAction(scope, store))
        composer.endReplaceGroup()
      } else if (current is Screen.Favorites) {
        composer.startReplaceGroup(96692012)
        sourceInformation(composer, "1643@77759L48,1639@77526L354")
        // Favorites shows visibleFavorites, a value fixed for this instance rather than read from
        // a holder.
        val media = visibleFavorites
        // Back from Favorites gets secondaryRoutesDelegate, which the back actions for Live,
        // Movies and the guide do not receive.
        val onBack = SecondaryBackAction(
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                secondaryRoutesDelegate,
                screenDelegate,
        )
        // Browse Movies gets secondaryRoutesDelegate first, then the same holders in the same
        // order as ReloadMoviesAction.
        val onBrowseMovies = ClearSecondaryAndLoadMovies(
                secondaryRoutesDelegate,
                selectedConnection,
                repository,
                scope,
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                movieStateDelegate,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                movieRefreshingDelegate,
                movieRefreshMessageDelegate,
                epgGridStateDelegate,
                playerGuideStateDelegate,
                screenDelegate,
        )
        composer.startReplaceGroup(96699162)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val screenState = screenDelegate
        val playRemembered =
                composer.changed(screenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenPlayerFromFavorites(screenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onPlay = playRemembered as Function1<PlaybackItem, Unit>
        // ToggleFavoriteItem is new on each pass.
        FavoritesScreen(media = media, onBack = onBack, onBrowseMovies = onBrowseMovies, onPlay = onPlay, onToggleFavorite = ToggleFavoriteItem(scope, store))
        composer.endReplaceGroup()
      } else if (current is Screen.Recent) {
        composer.startReplaceGroup(96704146)
        sourceInformation(composer, "1648@78000L24,1649@78051L45,1646@77910L200")
        val history = visibleHistory
        // Both Recent callbacks are cached in their own groups, each keyed on the screen holder.
        composer.startReplaceGroup(96706850)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val screenState = screenDelegate
        val homeRemembered =
                composer.changed(screenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = NavigateHome(screenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        // Here the remembered value is used as a no-argument callback, unlike Favorites. The
        // object from NavigateHome must implement Function0 or this cast throws.
        val onHome = homeRemembered as Function0<Unit>
        composer.startReplaceGroup(96708503)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val historyScreenState = screenDelegate
        val openHistoryRemembered =
                composer.changed(historyScreenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenPlayerFromRecent(historyScreenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onOpenHistoryItem = openHistoryRemembered as Function1<PlaybackItem, Unit>
        RecentlyWatchedScreen(history = history, onHome = onHome, onOpenHistoryItem = onOpenHistoryItem)
        composer.endReplaceGroup()
      } else if (current is Screen.Search) {
        composer.startReplaceGroup(96711887)
        sourceInformation(composer, "1654@78376L32,1656@78485L45,1651@78140L581")
        // The visible playback and series results replace the lists in a copy of the search state;
        // the holder keeps its own lists.
        val state = searchStateDelegate.value.copy(playbackItems = visibleSearchPlayback, seriesItems = visibleSearchSeries)
        // Close receives the same holders in the same order as the Favorites back action.
        val onClose = CancelLoadAndReturn(
                liveEpgJobs,
                searchJobDelegate,
                searchGenerationDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveCategoryLoadingIdDelegate,
                movieCategoryLoadingIdDelegate,
                seriesCategoryLoadingIdDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                secondaryRoutesDelegate,
                screenDelegate,
        )
        composer.startReplaceGroup(96718890)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        // created once and kept for the lifetime of this group
        val clearSearchRemembered =
                composer.rememberedValue().let { cached ->
                    if (cached === Composer.Companion.Empty) {
                        // No key, so this clear action is built once and keeps the search job,
                        // state and generation holders it first received.
                        val value = CancelSearchForDraftChange(searchJobDelegate, searchStateDelegate, searchGenerationDelegate)
                        composer.updateRememberedValue(value)
                        value
                    } else {
                        cached
                    }
                }
        composer.endReplaceGroup()
        // Used as a no-argument callback, so the cached object must be a Function0.
        val onClearSearch = clearSearchRemembered as Function0<Unit>
        // Search gets the preview holders and controller, which close does not, plus the search
        // job, generation and state holders; it is rebuilt on each pass.
        val onSearch = SearchCatalogAction(
                selectedConnection,
                scope,
                livePreviewItemDelegate,
                playbackController,
                livePreviewStartedKeyDelegate,
                guidePreviewStartedKeyDelegate,
                searchJobDelegate,
                searchGenerationDelegate,
                searchStateDelegate,
                repository,
        )
        composer.startReplaceGroup(96722391)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val screenState = screenDelegate
        val openPlayerRemembered =
                composer.changed(screenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenPlayerFromSearch(screenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onOpenPlayer = openPlayerRemembered as Function1<PlaybackItem, Unit>
        // Same holders in the same order as the Series catalog's onOpenSeries.
        val onOpenSeries = LoadSeriesDetailsAction(
                selectedConnection,
                scope,
                liveEpgJobs,
                searchJobDelegate,
                liveCategoryJobDelegate,
                movieCategoryJobDelegate,
                seriesCategoryJobDelegate,
                liveEpgLoadingIdsDelegate,
                loadGenerationDelegate,
                loadingDelegate,
                errorDelegate,
                repository,
                screenDelegate,
        )
        val onToggleFavorite = ToggleFavoriteFromSearch(
                scope,
                store,
        )
        SearchScreen(state = state, onClose = onClose, onClearSearch = onClearSearch, onSearch = onSearch, onOpenPlayer = onOpenPlayer, onOpenSeries = onOpenSeries, favoriteKeys = favoriteKeys, onToggleFavorite = onToggleFavorite)
        composer.endReplaceGroup()
      } else if (current is Screen.Settings) {
        composer.startReplaceGroup(-1296223152)
        sourceInformation(composer, "1671@79454L25,1672@79505L50,1673@79582L76,1661@78753L2760")
        // Settings reads connections and each setting value for this pass only.
        val connections = connectionsDelegate.value
        val selectedId = selectedConnectionIdDelegate
        // hidden item keys start with the connection id followed by a newline
        val hiddenCount = hiddenItemKeysDelegate.value.count {
            // With selected id p1 the prefix is p1 followed by a newline, so keys for p1 and p2
            // with one item each count 1. A null id concatenates to the text null plus a newline,
            // so only keys with that prefix count.
            it.startsWith(selectedId.value + "\n")
        }
        // History count is the size of the whole list across all connections, unlike the filtered
        // progress lists above.
        val historyCount = watchHistoryDelegate.value.size
        val portugueseOnly = portugueseCatalogOnlyDelegate.value
        val showRegionRestrictedChannels = showRegionRestrictedChannelsDelegate.value
        // Weather and update state are values for this pass; UpdateCheckAction and
        // UseDeviceLocationAction get the holders themselves.
        val weather = weatherStateDelegate.value
        val update = updateStateDelegate.value
        // These three weather callbacks receive only weatherRepository and are rebuilt on each
        // pass.
        val onWeatherUnitChange = SetTemperatureUnitRef(weatherRepository)
        val onWeatherRefresh = RefreshWeatherAction(weatherRepository)
        val onSearchWeatherLocations = SearchLocationsAction(weatherRepository)
        composer.startReplaceGroup(96753379)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        // Keyed on two holders: or, unlike ||, always evaluates both changed calls, so each pass
        // uses the same two comparison slots; short-circuiting would skip the second slot on some
        // passes and misalign every slot after it.
        val backRemembered =
                (composer.changed(screenDelegate) or composer.changed(secondaryRoutesDelegate))
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = ReturnFromSecondaryAction(secondaryRoutesDelegate, screenDelegate)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onBack = backRemembered as Function0<Unit>
        composer.startReplaceGroup(96755036)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val addScreenState = screenDelegate
        val addConnectionRemembered =
                composer.changed(addScreenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    // Add and edit are cached separately, each keyed only on the
                                    // screen holder.
                                    val value = OpenAddConnectionAction(addScreenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        val onAddConnection = addConnectionRemembered as Function0<Unit>
        composer.startReplaceGroup(96757526)
        sourceInformation(composer, "CC(remember):FireTvApp.kt#9igjgp")
        val editScreenState = screenDelegate
        val editConnectionRemembered =
                composer.changed(editScreenState)
                        .let { invalid ->
                            composer.rememberedValue().let { cached ->
                                if (invalid || cached === Composer.Companion.Empty) {
                                    val value = OpenEditConnectionAction(editScreenState)
                                    composer.updateRememberedValue(value)
                                    value
                                } else {
                                    cached
                                }
                            }
                        }
        composer.endReplaceGroup()
        // Add takes no argument and edit takes the IptvConnection to open, so the two casts differ
        // in arity.
        val onEditConnection = editConnectionRemembered as Function1<IptvConnection, Unit>
        // Every Settings callback except the three cached ones is built again on each pass. Delete
        // gets the store, the repository and both the selection and connections holders;
        // restore-hidden gets only the selection holder, scope and store.
        SettingsScreen(connections = connections, historyCount = historyCount, showRegionRestrictedChannels = showRegionRestrictedChannels, weather = weather, updateState = update, onBack = onBack, onAddConnection = onAddConnection, onEditConnection = onEditConnection, onPortugueseCatalogOnlyChange = SetPortugueseCatalogOnlyAction(scope, store), onShowRegionRestrictedChannelsChange = SetRegionRestrictedAction(scope, store), onUseDeviceLocation = UseDeviceLocationAction(weatherRepository, locationPermissionLauncher, weatherStateDelegate), onSelectWeatherLocation = SelectWeatherLocation(weatherRepository), onWeatherUnitChange = onWeatherUnitChange, onWeatherRefresh = onWeatherRefresh, onClearWeather = ClearWeatherRef(weatherRepository), onSearchWeatherLocations = onSearchWeatherLocations, onUpdateAction = UpdateCheckAction(updateManager, context, updateStateDelegate), onDeleteConnection = DeleteConnectionAction(scope, store, repository, selectedConnectionIdDelegate, connectionsDelegate), hiddenCount = hiddenCount, onRestoreHidden = RestoreHiddenItemsAction(selectedConnectionIdDelegate, scope, store), portugueseOnly = portugueseOnly, onClearHistoryData = ClearWatchHistoryAction(scope, store))
        composer.endReplaceGroup()
      } else if (current is Screen.AddConnection) {
        composer.startReplaceGroup(96821040)
        sourceInformation(composer, "1711@81553L518")
        // existing comes from the screen value, and both onClose and onConnect receive current
        // itself; the two library-adding actions receive only scope, store and the selection
        // holder.
        AddConnectionScreen(existing = current.existing, onClose = ReturnToScreenAction(current, screenDelegate), onTestConnection = ValidateConnectionReference(repository), onConnect = SaveConnectionHandler(scope, repository, store, current, selectedConnectionIdDelegate, screenDelegate),
            onAddDemoLibrary = AddDemoLibraryAction(scope, store, selectedConnectionIdDelegate), onAddOpenIptvTest = AddOpenIptvTestAction(scope, store, selectedConnectionIdDelegate))
        composer.endReplaceGroup()
      } else if (current is Screen.Player) {
        composer.startReplaceGroup(96840682)
        sourceInformation(composer, "1724@82104L2528")
        // The player works from the item carried by the Player screen value, not from any preview
        // holder.
        val item = current.item
        // Series details reach the player only when returnTo is a SeriesDetail; any other returnTo
        // gives null.
        val seriesDetails = (current.returnTo as? Screen.SeriesDetail)?.details
        // Continue-watching entries must match both the item's connection and its seriesId: an
        // item from connection a in series s1 keeps only progress from a for s1.
        val continueProgress = watchProgressDelegate.value.filter {
            it.item.sourceConnectionId == item.sourceConnectionId && it.item.seriesId == item.seriesId
        }
        // Episodes from every season are flattened in season order and passed with the item to
        // nextEpisodeAfter; without a SeriesDetail to return to the list is empty.
        val nextEpisode = nextEpisodeAfter(item,
            (current.returnTo as? Screen.SeriesDetail)?.details?.seasons?.flatMap { it.episodes } ?: emptyList())
        // Guide state, loading and error come from the player's own guide holders, and channel
        // categories from the live state. onPlayNextEpisode and onPlayUpNext each get their own
        // SwitchEpisodeAction built from the same arguments. The guide refresher uses
        // playerGuideLoadGenerationDelegate, not loadGenerationDelegate.
        PlayerScreen(item = item, seriesDetails = seriesDetails, continueWatching = continueProgress, nextEpisode = nextEpisode, store = store, controller = playbackController, reuseExistingPlayback = current.reuseCurrentPlayback, guideState = playerGuideStateDelegate.value, channelCategories = liveStateDelegate.value.categories, guideLoading = playerGuideLoadingDelegate.value, guideError = playerGuideErrorDelegate.value, favoriteKeys = favoriteKeys, onLoadGuide = PlayerGuideRefresher(current, selectedConnection, scope, connectionsDelegate, playerGuideLoadGenerationDelegate, playerGuideLoadingDelegate, playerGuideErrorDelegate, repository, liveStateDelegate, showRegionRestrictedChannelsDelegate, playerGuideStateDelegate), onSelectGuideChannel = PlayerChannelChanged(current, livePreviewItemDelegate, guidePreviewItemDelegate, screenDelegate), onBack = PlayerReturnAction(current, screenDelegate), onPlayNextEpisode = SwitchEpisodeAction(current, screenDelegate), onPlayUpNext = SwitchEpisodeAction(current, screenDelegate))
        composer.endReplaceGroup()
      } else {
        // Any other Screen still opens and closes an empty group with its own key, so the group
        // structure stays balanced and nothing is drawn.
        composer.startReplaceGroup(-1290466824)
        composer.endReplaceGroup()
      }
      // Closes the trace only if tracing is active at this point.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
