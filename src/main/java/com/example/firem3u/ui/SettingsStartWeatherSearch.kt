/*
 * Starts a weather location search by moving the search state into its started form and capturing
 * that state's request id. The current query text goes to onSearchWeatherLocations. When that
 * reports results or an error, the reply is passed to complete along with the captured id inside a
 * coroutine launched on the screen's scope.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.WeatherLocationSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsStartWeatherSearch(
    private val onSearchWeatherLocations: (String, (List<WeatherLocationSearchResult>, String?) -> Unit) -> Unit,
    private val search: MutableState<SettingsWeatherSearch>,
    private val pendingFocus: MutableState<String?>,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        search.value = search.value.start()
        // Read after start so it holds the id start just produced. The callback captures this
        // value, so a later search that replaces search.value does not change it.
        val requestId = search.value.requestId
        pendingFocus.value = "weather-location-query"
        onSearchWeatherLocations(query.value) { results, error ->
            // The callback may arrive off the UI thread; apply the result within the screen's scope.
            scope.launch {
                search.value = search.value.complete(requestId, results, error)
            }
        }
    }
}
