/*
 * Shows the weather state and turns each button press into one of the caller's callbacks; the
 * panel keeps no state of its own. The query text, search progress and results, and the unit
 * choice all arrive as parameters. Whether the device-location, refresh and clear buttons are
 * enabled comes from extension functions on WeatherState. Each control is registered with
 * settingsFocusTarget under a tag, and the same string is also its test tag.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherState
import com.example.firem3u.model.WeatherStatus

/**
 * These tags are both focus keys and test tags, so renaming one changes focus restoration and test
 * lookups together.
 */
internal const val settingsWeatherQueryTag = "weather-location-query"
internal const val settingsWeatherSearchTag = "weather-location-search"
internal const val settingsWeatherUseDeviceTag = "weather-use-device-location"
internal const val settingsWeatherRefreshTag = "weather-refresh"

/**
 * Weather tab: the current place and reading, a place search with its results, the device location, the
 * unit, refresh and clear. Enable rules come from SettingsUiState.
 */
@Composable
internal fun SettingsWeatherPanel(
    weatherState: WeatherState,
    query: String,
    search: SettingsWeatherSearch,
    focus: SettingsFocusTargets,
    rememberFocus: (String) -> Unit,
    onQueryChange: (String) -> Unit,
    onUseDeviceLocation: () -> Unit,
    onSearch: () -> Unit,
    onUseLocation: (WeatherLocation) -> Unit,
    onWeatherUnitChange: (TemperatureUnit) -> Unit,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Weather", style = MaterialTheme.typography.titleMedium)
        val snapshot = weatherState.snapshot
        // Picks one status line. A snapshot wins over a message, a message wins over loading, and
        // the selected name or the fallback comes last.
        val status = when {
            // Rounds the temperature to whole degrees: 21.6 becomes "22". Only FAHRENHEIT shows
            // "F", so an AUTO or CELSIUS snapshot shows "C", for example "Oslo: 22°C, <label>".
            snapshot != null -> "${snapshot.location.name}: ${"%.0f".format(snapshot.temperature)}°" +
                "${if (snapshot.unit == TemperatureUnit.FAHRENHEIT) "F" else "C"}, ${snapshot.condition.label}"
            // A message is shown only when there is no snapshot, even while the status is LOADING.
            weatherState.message != null -> weatherState.message
            weatherState.status == WeatherStatus.LOADING -> "Loading weather for ${weatherState.selectedLocation?.name}…"
            else -> weatherState.selectedLocation?.name ?: "No location set."
        }
        // The error colour follows the status alone, whichever branch above chose the text.
        Text(status, fontSize = 18.sp, modifier = Modifier.testTag("settings-weather-status"),
            color = if (weatherState.status == WeatherStatus.ERROR) colors.error else colors.onSurface)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The keyboard's Search action calls the same onSearch as the button. The field itself
            // stays editable while a search runs.
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.width(360.dp)
                    .settingsFocusTarget(focus, settingsWeatherQueryTag, rememberFocus = rememberFocus)
                    .testTag(settingsWeatherQueryTag),
                label = { Text("City or place") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            )
            // The same flag goes to the focus target and to enabled, so focus handling and the
            // button agree on whether it can act.
            SettingsActionButton(
                "Search",
                Modifier.settingsFocusTarget(focus, settingsWeatherSearchTag, !search.inProgress, rememberFocus)
                    .testTag(settingsWeatherSearchTag),
                enabled = !search.inProgress,
                onClick = onSearch,
            )
            val canUseDevice = weatherState.canUseSettingsDeviceLocation()
            SettingsActionButton(
                "Use Device Location",
                Modifier.settingsFocusTarget(focus, settingsWeatherUseDeviceTag, canUseDevice, rememberFocus)
                    .testTag(settingsWeatherUseDeviceTag),
                enabled = canUseDevice,
                onClick = onUseDeviceLocation,
            )
        }
        when {
            // Only one line shows. Progress hides any error, and an error hides "No places
            // found.". When results exist, none of these lines appear.
            search.inProgress -> Text("Searching…", color = colors.onSurfaceVariant)
            search.error != null -> Text(search.error, color = colors.error)
            search.attempted && search.results.isEmpty() -> Text("No places found.", color = colors.onSurfaceVariant)
        }
        // Result tags come from list positions, so a tag points to a different place after a new
        // search.
        search.results.forEachIndexed { index, result ->
            val tag = "weather-result-$index"
            SettingsActionButton(
                result.description,
                Modifier.settingsFocusTarget(focus, tag, rememberFocus = rememberFocus).testTag(tag),
            ) { onUseLocation(result.location) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Unit", fontWeight = FontWeight.SemiBold, fontSize = 18.sp, modifier = Modifier.width(80.dp))
            // One button per enum entry, in declaration order. The button matching unitPreference
            // is marked selected.
            TemperatureUnit.entries.forEach { unit ->
                val tag = "weather-unit-${unit.name.lowercase()}"
                SettingsActionButton(
                    when (unit) {
                        TemperatureUnit.AUTO -> "Auto"
                        TemperatureUnit.CELSIUS -> "°C"
                        TemperatureUnit.FAHRENHEIT -> "°F"
                    },
                    Modifier.settingsFocusTarget(focus, tag, rememberFocus = rememberFocus).testTag(tag),
                    selected = weatherState.unitPreference == unit,
                ) { onWeatherUnitChange(unit) }
            }
        }
        // Refresh and clear each take their enable flag from the state, and the same flag also
        // goes to their focus target.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            val canRefresh = weatherState.canRefreshSettingsWeather()
            SettingsActionButton(
                "Refresh",
                Modifier.settingsFocusTarget(focus, settingsWeatherRefreshTag, canRefresh, rememberFocus)
                    .testTag(settingsWeatherRefreshTag),
                enabled = canRefresh,
                onClick = onRefresh,
            )
            val canClear = weatherState.canClearSettingsWeather()
            // This tag is an inline literal rather than one of the shared constants above.
            SettingsActionButton(
                "Clear Location",
                Modifier.settingsFocusTarget(focus, "weather-clear", canClear, rememberFocus).testTag("weather-clear"),
                enabled = canClear,
                onClick = onClear,
            )
        }
    }
}
