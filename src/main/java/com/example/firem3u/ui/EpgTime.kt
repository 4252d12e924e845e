/*
 * Picks the time zone used to show EPG times and formats instants in it. epgDisplayTimeZone
 * prefers the selected location's zone, then the zones of a cached snapshot taken at the same
 * coordinates, and otherwise the fallback. Each candidate must be a known zone ID.
 * LocalEpgTimeZone carries a zone through composition and defaults to the device zone.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.example.firem3u.model.WeatherState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Needed because TimeZone.getTimeZone returns GMT for unknown IDs instead of failing.
 */
private val validEpgZoneIds = TimeZone.getAvailableIDs().toSet()

private fun validEpgTimeZone(id: String?): TimeZone? {
    val trimmed = id?.trim()
    return trimmed?.takeIf { it in validEpgZoneIds }?.let(TimeZone::getTimeZone)
}

fun epgDisplayTimeZone(
    state: WeatherState,
    fallback: TimeZone = TimeZone.getDefault(),
): TimeZone {
    val location = state.selectedLocation ?: return fallback
    validEpgTimeZone(location.timezone)?.let { return it }

    // The cached snapshot only counts when it was fetched for the selected location.
    val cachedSnapshot = state.snapshot?.takeIf { cached ->
        cached.location.latitude == location.latitude && cached.location.longitude == location.longitude
    }
    return validEpgTimeZone(cachedSnapshot?.timezone)
        ?: validEpgTimeZone(cachedSnapshot?.location?.timezone)
        ?: fallback
}

fun formatEpgInstant(
    instantMs: Long,
    pattern: String,
    timeZone: TimeZone,
    locale: Locale = Locale.getDefault(),
): String = SimpleDateFormat(pattern, locale).apply { this.timeZone = timeZone }.format(Date(instantMs))

/**
 * Adds calendar days rather than 24-hour blocks, so a daylight-saving change keeps the local time
 * of day. A negative count moves back.
 */
fun epgCalendarDayWindowStart(
    windowStartMs: Long,
    days: Int,
    timeZone: TimeZone,
): Long = Calendar.getInstance(timeZone).apply {
    timeInMillis = windowStartMs
    add(Calendar.DAY_OF_MONTH, days)
}.timeInMillis

val LocalEpgTimeZone: ProvidableCompositionLocal<TimeZone> = compositionLocalOf { TimeZone.getDefault() }
