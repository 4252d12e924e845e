/*
 * Immutable state of a weather location search in which start() and reset() each bump requestId,
 * and complete() applies a reply only while its id matches and the search is in progress. A reply
 * therefore counts only if its id came from the latest start() and no reset came after it, because
 * reset() bumps the id and also clears inProgress, results and error. The companion states all
 * carry requestId 0.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherLocationSearchResult

internal data class SettingsWeatherSearch(
    val requestId: Int = 0,
    val inProgress: Boolean = false,
    val attempted: Boolean = false,
    val results: List<WeatherLocationSearchResult> = emptyList(),
    val error: String? = null,
) {
    /** The states the settings body sets directly; it gives a reply's state the id of its search. */
    companion object {
        val Idle = SettingsWeatherSearch()
        val Loading = SettingsWeatherSearch(inProgress = true, attempted = true)
        val Empty = SettingsWeatherSearch(attempted = true)
        fun Error(message: String) = SettingsWeatherSearch(attempted = true, error = message)
        fun Results(results: List<WeatherLocationSearchResult>) = SettingsWeatherSearch(attempted = true, results = results)
    }

    fun reset(): SettingsWeatherSearch {
        return SettingsWeatherSearch(requestId = requestId + 1)
    }

    fun start(): SettingsWeatherSearch {
        return copy(
            requestId = requestId + 1,
            inProgress = true,
            attempted = true,
            results = emptyList(),
            error = null,
        )
    }

    fun complete(
        id: Int,
        results: List<WeatherLocationSearchResult>,
        error: String?,
    ): SettingsWeatherSearch {
        // Example: start() from id 3 gives id 4, and reset() then gives id 5, so complete(4, ...)
        // returns this unchanged.
        if (id != requestId || !inProgress) {
            return this
        }
        return copy(
            inProgress = false,
            results = results,
            error = error,
        )
    }
}
