/*
 * Tests WeatherRepository against a local WeatherServer, which is reached through the
 * firem3u.weather.url property. Each test gets a new server and a repository built over a cleared
 * WeatherStore and Robolectric's location services. It calls one public method, then waits on the
 * repository's state flow with awaitState until the expected state appears. Searches report
 * through a callback, which search turns into a blocking call, and persistence is checked by
 * reading WeatherStore again.
 */
package com.example.firem3u.weather

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.example.firem3u.data.WeatherApi
import com.example.firem3u.data.WeatherLocationProvider
import com.example.firem3u.data.WeatherLocationSearchResult
import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.data.WeatherStore
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocationSource
import com.example.firem3u.model.WeatherState
import com.example.firem3u.model.WeatherStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WeatherServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test has its own server; tearDown closes
     * it.
     */
    private val server = WeatherServer()
    private lateinit var repository: WeatherRepository

    @Before
    fun setUp() {
        // Set before the repository is built below and cleared again in tearDown.
        System.setProperty("firem3u.weather.url", server.baseUrl)
        // Clears what an earlier test stored, so no chosen place or snapshot carries over.
        runBlocking { WeatherStore(app).clear() }
        // Reports the location feature as present on the device.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        repository = WeatherRepository(WeatherApi(), WeatherStore(app), WeatherLocationProvider(app))
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("firem3u.weather.url")
    }

    private fun awaitState(predicate: (WeatherState) -> Boolean): WeatherState =
        runBlocking { withTimeout(30_000) { repository.state.first(predicate) } }

    private fun search(query: String): Pair<List<WeatherLocationSearchResult>, String?> {
        // The deferred carries the callback's results and error to the test thread, which blocks
        // until they arrive or 30 seconds pass.
        val answer = CompletableDeferred<Pair<List<WeatherLocationSearchResult>, String?>>()
        repository.searchLocations(query) { results, error -> answer.complete(results to error) }
        return runBlocking { withTimeout(30_000) { answer.await() } }
    }

    private fun chooseLisbon(): WeatherState {
        // single() fails the test unless the query matches exactly one place.
        val lisbon = search("lis").first.single()
        repository.selectLocation(lisbon.location)
        return awaitState { it.status == WeatherStatus.READY }
    }

    @Test
    fun choosingAPlaceShowsItsForecastAndKeepsTheChoice() {
        repository.setUnitPreference(TemperatureUnit.CELSIUS)
        // The repository's calls run concurrently on its own scope: let the unit land before choosing a place.
        awaitState { it.unitPreference == TemperatureUnit.CELSIUS }
        val state = chooseLisbon()
        // !! fails the test if READY was reached without a snapshot.
        val snapshot = state.snapshot!!
        assertEquals("Lisbon", state.selectedLocation!!.name)
        assertEquals("Europe/Lisbon", snapshot.timezone)
        assertEquals(TemperatureUnit.CELSIUS, snapshot.unit)
        // The server's forecast covers five days, and each day's minimum must be below its
        // maximum.
        assertEquals(5, snapshot.days.size)
        assertTrue(snapshot.days.all { it.temperatureMin < it.temperatureMax })
        // A new WeatherStore reads back what was written, which shows the choice and snapshot were
        // persisted and not just held in memory.
        val stored = runBlocking { WeatherStore(app).read() }
        assertEquals(state.selectedLocation, stored.location)
        assertEquals(snapshot, stored.snapshot)
    }

    @Test
    fun searchWithoutMatchGivesNoResultsAndNoError() {
        // A query with no match is not an error: the callback gets an empty list and a null error.
        assertEquals(emptyList<WeatherLocationSearchResult>() to null, search("Atlantis"))
    }

    @Test
    fun failedRefreshShowsAnErrorAndKeepsTheLastSnapshot() {
        val shown = chooseLisbon().snapshot
        // With the server closed, the forced refresh below has to fail.
        server.close()
        repository.refresh(force = true)
        val state = awaitState { it.status == WeatherStatus.ERROR }
        assertNotNull(state.message)
        // The failed refresh keeps the last good snapshot alongside the error message.
        assertEquals(shown, state.snapshot)
    }

    @Test
    fun switchingTheUnitFetchesTheForecastInThatUnit() {
        repository.setUnitPreference(TemperatureUnit.CELSIUS)
        // The repository's calls run concurrently on its own scope: let the unit land before choosing a place.
        awaitState { it.unitPreference == TemperatureUnit.CELSIUS }
        val celsius = chooseLisbon().snapshot!!
        repository.setUnitPreference(TemperatureUnit.FAHRENHEIT)
        // Waits for the snapshot itself to switch unit, which takes a new fetch, not only the
        // preference change.
        val state = awaitState { it.snapshot?.unit == TemperatureUnit.FAHRENHEIT }
        assertEquals(TemperatureUnit.FAHRENHEIT, state.unitPreference)
        // Converts the Celsius reading, so 20.0 °C gives 20.0 * 9 / 5 + 32 = 68.0 °F; the 0.2
        // margin allows for small rounding differences between the two fetched values.
        assertEquals(celsius.temperature * 9 / 5 + 32, state.snapshot!!.temperature, 0.2)
        assertEquals(TemperatureUnit.FAHRENHEIT, runBlocking { WeatherStore(app).read() }.unit)
    }

    @Test
    fun deviceLocationIsUsedWithPermission() {
        // Grants only coarse location; the fix below is placed on the network provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 41.15
            longitude = -8.61
            time = 1_000L
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Robolectric returns this fix from getLastKnownLocation for the network provider.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        repository.useDeviceLocation()
        val state = awaitState { it.status == WeatherStatus.READY }
        assertEquals(WeatherLocationSource.DEVICE, state.selectedLocation!!.source)
        // A delta of 0.0 means the fix's latitude must reach the snapshot unchanged.
        assertEquals(41.15, state.snapshot!!.location.latitude, 0.0)
    }

    @Test
    fun withoutPermissionTheUserIsAskedAndMustChooseACity() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without the permission, start ends in NEEDS_LOCATION with the prompt flag set.
        repository.start()
        assertTrue(awaitState { it.status == WeatherStatus.NEEDS_LOCATION }.shouldPromptForDeviceLocation)
        repository.useDeviceLocation()
        // Asking for the device location while it is still denied only sets a message: the status
        // stays NEEDS_LOCATION and no place is chosen.
        val state = awaitState { it.message != null }
        assertEquals(WeatherStatus.NEEDS_LOCATION, state.status)
        assertNull(state.selectedLocation)
    }
}
