/*
 * Owns the weather UI state: it loads saved preferences, publishes a WeatherState flow, fetches
 * forecasts through the api client and saves each accepted snapshot back to persistence. start
 * runs once and picks the first status from the stored location and snapshot, adopting the
 * device's last known location when permission is already held. Every fetch goes through
 * refreshInternal under a mutex. A selection generation counter lets selectLocation and clear make
 * older in-flight fetches drop their results. onResume and onPause start and stop a periodic
 * refresh loop.
 */
package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherState
import com.example.firem3u.model.WeatherStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms between periodic refreshes while resumed.
 */
private const val WEATHER_REFRESH_INTERVAL_MS = 30 * 60 * 1000L

/**
 * The default scope uses a SupervisorJob, so one failing launched coroutine does not cancel its
 * siblings; nowMs is the clock value passed to each forecast request.
 */
class WeatherRepository(
    private val api: WeatherClient,
    private val persistence: WeatherPersistence,
    private val locationProvider: WeatherLocationReader,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Single source of UI state; methods update it by copying the current value, so any field they
     * do not name keeps its last value.
     */
    private val _state: MutableStateFlow<WeatherState> = MutableStateFlow(WeatherState())
    val state: StateFlow<WeatherState> = _state.asStateFlow()

    /**
     * Makes refreshInternal calls run one at a time, so two forecast requests never write state
     * concurrently.
     */
    private val refreshMutex = Mutex()

    /**
     * Set synchronously in start, before the launched load of preferences has completed.
     */
    private var started: Boolean = false

    /**
     * In-memory mirror of the stored preferences; each mutating method updates it and persistence
     * together.
     */
    private var currentPreferences: WeatherPreferences = WeatherPreferences()

    /**
     * Job launched by refresh; while it is active, a non-forced refresh call does nothing.
     */
    private var refreshJob: Job? = null

    /**
     * Periodic refresh loop, alive between onResume and onPause.
     */
    private var periodicJob: Job? = null

    /**
     * Bumped by selectLocation and clear; a refresh applies its result only if this still equals
     * the value it captured. Example: select A (gen 1), then B (gen 2) before A's forecast
     * returns; A's result sees 2 != 1 and is dropped.
     */
    private var selectionGeneration: Long = 0L

    fun start() {
        // Later calls return at once, so preferences are loaded only once.
        if (started) return
        started = true
        scope.launch {
            // Preferences are loaded first because every later step reads currentPreferences.
            currentPreferences = persistence.read()
            val storedLocation = currentPreferences.location
            // A stored snapshot is only reused when it belongs to the stored location.
            val snapshot = currentPreferences.snapshot?.takeIf { guarded ->
                storedLocation != null && sameCoordinates(guarded.location, storedLocation)
            }
            // A snapshot that was stored but rejected (no stored location, or other coordinates)
            // is removed from disk and memory.
            if (snapshot == null && currentPreferences.snapshot != null) {
                persistence.clearSnapshot()
                currentPreferences = currentPreferences.copy(snapshot = null)
            }
            val locationAvailable = locationProvider.isDeviceLocationAvailable()
            val permissionGranted = locationProvider.hasCoarsePermission()
            // No location gives NEEDS_LOCATION, a location without a usable snapshot gives
            // LOADING, otherwise the cached snapshot shows as REFRESHING. The prompt flag needs no
            // location, available device location, missing permission and no earlier prompt.
            _state.value = WeatherState(
                status = when {
                    currentPreferences.location == null -> WeatherStatus.NEEDS_LOCATION
                    snapshot == null -> WeatherStatus.LOADING
                    else -> WeatherStatus.REFRESHING
                },
                selectedLocation = currentPreferences.location,
                snapshot = snapshot,
                unitPreference = currentPreferences.unit,
                deviceLocationAvailable = locationAvailable,
                deviceLocationPermissionGranted = permissionGranted,
                shouldPromptForDeviceLocation = currentPreferences.location == null &&
                    locationAvailable &&
                    !permissionGranted &&
                    !currentPreferences.deviceLocationPrompted,
            )
            // With no saved location but permission already granted, the last known device
            // location is adopted and saved; a null result leaves the location unset.
            if (currentPreferences.location == null && permissionGranted) {
                locationProvider.lastKnownLocation()?.let { deviceLocation ->
                    currentPreferences = currentPreferences.copy(location = deviceLocation)
                    persistence.saveLocation(deviceLocation)
                    _state.value = _state.value.copy(selectedLocation = deviceLocation)
                }
            }
            if (currentPreferences.location == null) {
                _state.value = _state.value.copy(status = WeatherStatus.NEEDS_LOCATION)
            } else {
                // A null generation means the refresh uses whatever generation is current when it
                // takes the lock.
                refreshInternal(force = false, expectedGeneration = null)
            }
        }
    }

    fun onResume() {
        start()
        // Only one loop runs, so repeated onResume calls do not stack timers.
        if (periodicJob?.isActive == true) return
        periodicJob = scope.launch {
            while (isActive) {
                // The first tick comes one interval after resume, not immediately; start handles
                // the initial fetch.
                delay(WEATHER_REFRESH_INTERVAL_MS)
                // Non-forced, so a tick does nothing while another refresh job is active.
                refresh()
            }
        }
    }

    fun onPause() {
        periodicJob?.cancel()
        periodicJob = null
    }

    fun refresh(force: Boolean = false) {
        if (!started) start()
        // force cancels the running job so a new request starts; without force an active job makes
        // this call a no-op.
        if (force) refreshJob?.cancel()
        if (refreshJob?.isActive == true) return
        // Fetches for whichever location is selected when the mutex is acquired.
        refreshJob = scope.launch { refreshInternal(force, expectedGeneration = null) }
    }

    fun useDeviceLocation() {
        scope.launch {
            // When there is no last known location, the selection stays as it was and only the
            // status and message change.
            val deviceLocation = locationProvider.lastKnownLocation()
                ?: run {
                    _state.value = _state.value.copy(
                        status = WeatherStatus.NEEDS_LOCATION,
                        message = "Device location is unavailable. Choose a city below.",
                    )
                    return@launch
                }
            // selectLocation launches its own coroutine and bumps the generation.
            selectLocation(deviceLocation)
        }
    }

    /**
     * Handles the user's answer to the location permission prompt. The prompt is
     * recorded as shown; on denial the user is asked to choose a city.
     */
    fun onDeviceLocationPermissionResult(granted: Boolean) {
        scope.launch {
            // The prompt counts as shown whether the answer was a grant or a denial.
            currentPreferences = currentPreferences.copy(deviceLocationPrompted = true)
            persistence.markDeviceLocationPrompted()
            _state.value = _state.value.copy(
                deviceLocationPermissionGranted = granted,
                shouldPromptForDeviceLocation = false,
            )
            if (granted) {
                // useDeviceLocation can still end in NEEDS_LOCATION if no last known location
                // exists.
                useDeviceLocation()
            } else {
                _state.value = _state.value.copy(
                    status = WeatherStatus.NEEDS_LOCATION,
                    message = "Location permission was not granted. Choose a city in Settings.",
                )
            }
        }
    }

    /**
     * Records that the device-location prompt was shown, so it is not requested again.
     */
    fun markDeviceLocationPrompted() {
        scope.launch {
            currentPreferences = currentPreferences.copy(deviceLocationPrompted = true)
            persistence.markDeviceLocationPrompted()
            _state.value = _state.value.copy(shouldPromptForDeviceLocation = false)
        }
    }

    fun searchLocations(
        query: String,
        onResult: (List<WeatherLocationSearchResult>, String?) -> Unit,
    ) {
        scope.launch {
            val trimmed = query.trim()
            // Queries shorter than two characters after trimming, such as " a ", never reach the
            // api.
            if (trimmed.length < 2) {
                onResult(emptyList(), "Enter at least 2 characters to search.")
                return@launch
            }
            // onResult gets either the results with a null message or an empty list with a
            // message; it runs on the scope's dispatcher, IO by default.
            runCatching { api.searchLocations(trimmed) }
                .onSuccess { results -> onResult(results, null) }
                .onFailure { error ->
                    onResult(emptyList(), error.message ?: "Location search is temporarily unavailable.")
                }
        }
    }

    fun selectLocation(location: WeatherLocation) {
        scope.launch {
            // The new generation makes any in-flight refresh for the previous location drop its
            // result.
            val generation = selectionGeneration + 1L
            selectionGeneration = generation
            currentPreferences = currentPreferences.copy(location = location)
            persistence.saveLocation(location)
            // The old snapshot is cleared so the previous location's weather is not shown under
            // the new one.
            _state.value = _state.value.copy(
                status = WeatherStatus.LOADING,
                selectedLocation = location,
                snapshot = null,
                message = null,
            )
            // Passes its own generation; if another selection or clear happens before the lock is
            // taken, this fetch is skipped.
            refreshInternal(force = true, expectedGeneration = generation)
        }
    }

    fun setUnitPreference(unit: TemperatureUnit) {
        scope.launch {
            currentPreferences = currentPreferences.copy(unit = unit)
            persistence.saveUnit(unit)
            _state.value = _state.value.copy(unitPreference = unit)
            // Fetches again because the forecast is requested in the chosen unit; force cancels
            // any running refresh job.
            if (currentPreferences.location != null) refresh(force = true)
        }
    }

    fun clear() {
        scope.launch {
            // Only refreshJob is cancelled here; fetches started by start or selectLocation stop
            // mattering because of the generation bump below.
            refreshJob?.cancel()
            currentPreferences = WeatherPreferences()
            persistence.clear()
            selectionGeneration += 1L
            _state.value = _state.value.copy(
                status = WeatherStatus.NEEDS_LOCATION,
                selectedLocation = null,
                snapshot = null,
                message = null,
                unitPreference = TemperatureUnit.AUTO,
            )
        }
    }

    /**
     * Runs under refreshMutex, so concurrent callers wait their turn; it fetches for
     * currentPreferences.location and publishes the result.
     */
    private suspend fun refreshInternal(force: Boolean, expectedGeneration: Long?) {
        refreshMutex.withLock {
            // An explicit generation that is already stale skips the fetch entirely.
            val generation = expectedGeneration ?: selectionGeneration
            if (generation != selectionGeneration) return@withLock
            val location = currentPreferences.location
            if (location == null) {
                _state.value = _state.value.copy(status = WeatherStatus.NEEDS_LOCATION)
                return@withLock
            }

            // With a snapshot on screen the status becomes REFRESHING and the old data stays
            // visible; otherwise it becomes LOADING.
            val current = _state.value.snapshot
            _state.value = _state.value.copy(
                status = if (current == null) WeatherStatus.LOADING else WeatherStatus.REFRESHING,
                message = null,
            )

            // selectLocation and clear change selectionGeneration without the mutex, so both
            // outcomes check it again after the network call.
            runCatching { api.forecast(location, currentPreferences.unit, nowMs()) }
                .onSuccess { snapshot ->
                    if (generation != selectionGeneration) return@onSuccess
                    // A response for other coordinates is reported as an error and not saved; the
                    // snapshot already in state stays.
                    if (!sameCoordinates(snapshot.location, location)) {
                        _state.value = _state.value.copy(
                            status = WeatherStatus.ERROR,
                            message = "Weather returned a different location. Please refresh.",
                        )
                    } else {
                        // Memory, disk and state are all updated, so a later start can reuse this
                        // snapshot.
                        currentPreferences = currentPreferences.copy(snapshot = snapshot)
                        persistence.saveSnapshot(snapshot)
                        _state.value = _state.value.copy(
                            status = WeatherStatus.READY,
                            selectedLocation = location,
                            snapshot = snapshot,
                            message = null,
                        )
                    }
                }
                .onFailure { error ->
                    if (generation != selectionGeneration) return@onFailure
                    // A failure changes only status and message; any snapshot already in state
                    // stays visible.
                    _state.value = _state.value.copy(
                        status = WeatherStatus.ERROR,
                        message = error.message ?: "Weather is temporarily unavailable.",
                    )
                }
        }
    }

    /**
     * Exact equality with no tolerance, so 51.5 and 51.50001 count as different locations.
     */
    private fun sameCoordinates(first: WeatherLocation, second: WeatherLocation): Boolean =
        first.latitude == second.latitude && first.longitude == second.longitude
}
