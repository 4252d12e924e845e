package com.example.firem3u.ui

import androidx.compose.runtime.Composable
import com.example.firem3u.data.UpdateUiState
import com.example.firem3u.data.WeatherLocationSearchResult
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherState

@Composable
internal fun SettingsScreen(
    connections: List<IptvConnection>,
    historyCount: Int,
    showRegionRestrictedChannels: Boolean,
    weather: WeatherState,
    updateState: UpdateUiState,
    onOpenAbout: () -> Unit,
    onOpenRecent: () -> Unit,
    onOpenAddConnection: (IptvConnection) -> Unit,
    onSelectConnection: (Boolean) -> Unit,
    onDeleteConnection: (Boolean) -> Unit,
    onRequestLocationPermission: () -> Unit,
    onEnableLocation: (WeatherLocation) -> Unit,
    onDetectLocation: (TemperatureUnit) -> Unit,
    onEnableNotifications: () -> Unit,
    onSelectNotificationCity: () -> Unit,
    onSavePostalCode: (String, (List<WeatherLocationSearchResult>, String?) -> Unit) -> Unit,
    onCheckUpdates: () -> Unit,
    onClearHidden: (String) -> Unit,
    hiddenCount: Int,
    onRestoreHiddenProvider: () -> Unit,
    portugueseOnly: Boolean,
    onClearHistoryData: () -> Unit,
) {
    // Body: see issue 17.
}
