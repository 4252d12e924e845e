/*
 * Builds the app's root state: the repository, connection store, weather and update services, the
 * screen holder and many catalogue, guide, preview and loading holders, all remembered for the
 * life of this composition. Persistent data arrives as flows collected from the store, and a few
 * lists are filtered for the selected connection and for hidden items before use. Effects connect
 * a media session controller, tie weather and update checks to the Activity lifecycle, and pick
 * the starting connection. Back presses are routed by the current screen to action objects that
 * receive the holders they work on, and everything is then passed positionally to FireTvContent.
 */
package com.example.firem3u.ui

import android.content.ComponentName
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.example.firem3u.FireM3UApp
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.UpdateManager
import com.example.firem3u.data.WeatherApi
import com.example.firem3u.data.WeatherLocationProvider
import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.data.WeatherStore
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.CatalogState
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SearchState
import com.example.firem3u.model.SeriesCatalogState
import com.example.firem3u.service.PlaybackService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

/**
 * The root of the app: owns every state holder the screens share, the services behind them and the
 * effects tied to the Activity's lifecycle, and hands them to FireTvContent.
 */
@Composable
internal fun FireTvApp() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Taken from the application object, so it outlives this composable. The cast requires the
    // Application to be FireM3UApp.
    val repository = remember { (context.applicationContext as FireM3UApp).repository }
    // Each service is remembered, so it is created once and not rebuilt on recomposition.
    val store = remember { ConnectionStore(context) }
    val weatherRepository = remember { WeatherRepository(WeatherApi(), WeatherStore(context), WeatherLocationProvider(context)) }
    val updateManager = remember { UpdateManager(context) }

    // The single holder of the active screen; the back actions and top navigation write here.
    val screen = remember { mutableStateOf<Screen>(Screen.Home) }
    val secondaryRoutes = remember { mutableStateOf(emptyList<Screen>()) }
    // Null until the asynchronous controller build below completes, and it stays null if that
    // build fails.
    val playbackController = remember { mutableStateOf<MediaController?>(null) }
    // Null until the start-up effect below picks a connection.
    val selectedConnectionId = remember { mutableStateOf<String?>(null) }

    val weatherState = weatherRepository.state.collectAsState()
    val updateState = updateManager.state.collectAsState()
    // Until the store's flows first emit, these read empty lists and sets, and the two flags below
    // read true.
    val connections = store.connections.collectAsState(emptyList())
    val favorites = store.favoriteItems.collectAsState(emptyList())
    val watchHistory = store.watchHistory.collectAsState(emptyList())
    val watchProgress = store.watchProgress.collectAsState(emptyList())
    val userCollections = store.userCollections.collectAsState(emptyList())
    val hiddenItemKeys = store.hiddenItemKeys.collectAsState(emptySet())
    val navigationStates = store.navigationStates.collectAsState(emptyList())
    val pinnedGroupIds = store.pinnedGroupIds.collectAsState(emptyList())
    val portugueseCatalogOnly = store.portugueseCatalogOnly.collectAsState(true)
    val showRegionRestrictedChannels = store.showRegionRestrictedChannels.collectAsState(true)

    val liveState = remember { mutableStateOf(CatalogState()) }
    val movieState = remember { mutableStateOf(CatalogState()) }
    val seriesState = remember { mutableStateOf(SeriesCatalogState()) }
    val searchState = remember { mutableStateOf(SearchState()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val livePreviewItem = remember { mutableStateOf<PlaybackItem?>(null) }
    val guidePreviewItem = remember { mutableStateOf<PlaybackItem?>(null) }
    val livePreviewStartedKey = remember { mutableStateOf("") }
    val guidePreviewStartedKey = remember { mutableStateOf("") }
    // A plain map rather than snapshot state, so changes to it never cause recomposition.
    val liveEpgJobs = remember { mutableMapOf<String, Job>() }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val searchGeneration = remember { mutableIntStateOf(0) }
    val liveCategoryJob = remember { mutableStateOf<Job?>(null) }
    val movieCategoryJob = remember { mutableStateOf<Job?>(null) }
    val seriesCategoryJob = remember { mutableStateOf<Job?>(null) }
    val liveCategoryLoadingId = remember { mutableStateOf<String?>(null) }
    val movieCategoryLoadingId = remember { mutableStateOf<String?>(null) }
    val seriesCategoryLoadingId = remember { mutableStateOf<String?>(null) }
    val liveEpgLoadingIds = remember { mutableStateOf(emptySet<String>()) }
    val liveEpgRequestedIds = remember { mutableStateOf(emptySet<String>()) }
    val liveEpgByItemId = remember { mutableStateOf(emptyMap<String, EpgNowNext>()) }
    val loadGeneration = remember { mutableIntStateOf(0) }
    val epgGridState = remember { mutableStateOf(EpgGridState()) }
    val guideGroups = remember { mutableStateOf(emptyList<CableGuideGroup>()) }
    val guideSelectedGroupId = remember { mutableStateOf<String?>(null) }
    val guideLoadRequestedConnectionId = remember { mutableStateOf<String?>(null) }
    val guideReturnToLive = remember { mutableStateOf(false) }
    val playerGuideState = remember { mutableStateOf(EpgGridState()) }
    val playerGuideLoading = remember { mutableStateOf(false) }
    val playerGuideError = remember { mutableStateOf<String?>(null) }
    val playerGuideLoadGeneration = remember { mutableIntStateOf(0) }
    val movieRefreshing = remember { mutableStateOf(false) }
    val movieRefreshMessage = remember { mutableStateOf<String?>(null) }
    val catalogSearchResetToken = remember { mutableStateOf("") }
    // The permission result, granted or not, goes straight to the weather repository.
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        weatherRepository.onDeviceLocationPermissionResult(it)
    }

    // Values derived for the selected connection, with hidden items left out.
    val selectedId = selectedConnectionId.value
    val hidden = hiddenItemKeys.value
    // Null when nothing is selected or when the selected id is not among the collected
    // connections, for example before the store first emits.
    val selectedConnection = connections.value.firstOrNull { it.id == selectedId }
    val favoriteKeys = favorites.value.map { it.favoriteKey() }.toSet()
    // Hidden keys filter movies and search results but not favourites, which are only narrowed to
    // the selected connection. A hidden movie is dropped from visibleMovies, yet if it is a
    // favourite from this connection it still appears in visibleFavorites.
    val visibleMovies = movieState.value.items.filterNot { it.favoriteKey() in hidden }
    val visibleFavorites = favorites.value.filter { it.sourceConnectionId == selectedId }
    val visibleSearchPlayback = searchState.value.playbackItems.filterNot { it.favoriteKey() in hidden }

    // The session controller for the playback service, released when the root leaves composition.
    DisposableEffect(context) {
        // While this flag is set, the listener below skips its write, so a controller that
        // completes after disposal never reaches the holder.
        val disposed = Ref.BooleanRef()
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        future.addListener({
            // runCatching turns a failed build into null. The listener runs on the main executor,
            // so the state write happens on the main thread.
            if (!disposed.element) playbackController.value = runCatching { future.get() }.getOrNull()
        }, ContextCompat.getMainExecutor(context))
        // Gets the flag, the pending future and the holder for the dispose step.
        PlaybackControllerDisposable(disposed, future, playbackController)
    }
    // Weather follows the Activity: refreshed on resume, paused on pause. Returning from the
    // installer (a resume) settles a pending update.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    weatherRepository.onResume()
                    // This runs on every resume, not only after an install.
                    updateManager.reconcileInstalledVersion()
                }
                Lifecycle.Event.ON_PAUSE -> weatherRepository.onPause()
                else -> Unit
            }
        }
        // The observer is registered before the disposable is returned, and the disposable
        // receives it along with the owner for the dispose step.
        lifecycleOwner.lifecycle.addObserver(observer)
        WeatherObserverDisposable(lifecycleOwner, observer, weatherRepository)
    }
    // Once per start: move old credentials into the cipher, then select the saved connection.
    LaunchedEffect(store) {
        // This runs to completion before the default id is read, so the selection below is only
        // made after migration returns.
        store.migrateLegacyCredentials()
        // Picks the saved default, then the first stored connection, then null. With no default
        // and connections [a, b], the selection is "a". Each first() suspends until its flow's
        // first value arrives.
        selectedConnectionId.value = store.defaultConnectionId.first() ?: store.connections.first().firstOrNull()?.id
    }

    // Back leaves the current screen for the one it came from; Home leaves the app.
    val current = screen.value
    // Disabled on Home, so the system handles back there.
    BackHandler(enabled = current != Screen.Home) {
        // current is the value read in this composition. Each branch builds an action object from
        // the holders and invokes it at once with ().
        when (current) {
            is Screen.Player -> PlayerReturnAction(current, screen)()
            is Screen.AddConnection -> ReturnToScreenAction(current, screen)()
            is Screen.SeriesDetail -> SeriesDetailBackAction(current, liveEpgJobs, searchJob, searchGeneration, liveCategoryJob,
                movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId,
                liveEpgLoadingIds, loadGeneration, loading, error, screen)()
            // Only this branch hands secondaryRoutes to its action.
            Screen.Search, Screen.Settings, Screen.Favorites -> CancelLoadAndReturn(liveEpgJobs, searchJob, searchGeneration,
                liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId,
                seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, loading, error, secondaryRoutes, screen)()
            // playbackController.value is read when back is pressed, so it is null if the session
            // has not connected. Only this branch also gets guideReturnToLive.
            Screen.EpgGrid -> StopPreviewAndLoadsHandler(guidePreviewItem, playbackController.value, livePreviewStartedKey,
                guidePreviewStartedKey, liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob,
                seriesCategoryJob, liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds,
                loadGeneration, loading, error, guideReturnToLive, screen)()
            else -> HomeNavigationAction(livePreviewItem, playbackController.value, livePreviewStartedKey, guidePreviewStartedKey,
                guidePreviewItem, liveEpgJobs, searchJob, searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob,
                liveCategoryLoadingId, movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration,
                loading, error, epgGridState, guideGroups, guideSelectedGroupId, playerGuideState, liveEpgByItemId,
                liveEpgRequestedIds, screen)()
        }
    }

    // Arguments are positional and must match FireTvContent's parameter order exactly. Several
    // holders of the same type sit next to each other, so a swap would still compile.
    // watchProgress goes in twice, once as its current value and once as the State.
    FireTvContent(
        current, screen, playbackController.value, favoriteKeys, visibleMovies, seriesState.value.items, visibleFavorites,
        watchHistory.value, visibleSearchPlayback, searchState.value.seriesItems, weatherRepository, secondaryRoutes,
        repository, store, selectedConnectionId, watchProgress.value, connections, liveState, loading, error, weatherState,
        scope, livePreviewItem, livePreviewStartedKey, guidePreviewStartedKey, guidePreviewItem, liveEpgJobs, searchJob,
        searchGeneration, liveCategoryJob, movieCategoryJob, seriesCategoryJob, liveCategoryLoadingId,
        movieCategoryLoadingId, seriesCategoryLoadingId, liveEpgLoadingIds, loadGeneration, epgGridState, guideGroups,
        guideSelectedGroupId, playerGuideState, liveEpgByItemId, liveEpgRequestedIds, selectedConnection, movieState,
        movieRefreshing, movieRefreshMessage, seriesState, navigationStates, guideLoadRequestedConnectionId,
        guideReturnToLive, showRegionRestrictedChannels, catalogSearchResetToken, watchProgress, userCollections,
        hiddenItemKeys, pinnedGroupIds, portugueseCatalogOnly, searchState, watchHistory, updateState,
        locationPermissionLauncher, updateManager, context, playerGuideLoading, playerGuideError, playerGuideLoadGeneration,
    )
}
