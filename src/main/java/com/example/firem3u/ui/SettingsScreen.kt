package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.firem3u.data.AppDiagnostics
import com.example.firem3u.data.UpdateUiState
import com.example.firem3u.data.WeatherLocationSearchResult
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherState

/**
 * Settings: the tab bar over the selected tab's body, with the two confirmations (delete a connection,
 * clear recently watched) and the pending-focus requests of both.
 */
@Composable
internal fun SettingsScreen(
    connections: List<IptvConnection>,
    historyCount: Int,
    showRegionRestrictedChannels: Boolean,
    weather: WeatherState,
    updateState: UpdateUiState,
    onBack: () -> Unit,
    onAddConnection: () -> Unit,
    onEditConnection: (IptvConnection) -> Unit,
    onPortugueseCatalogOnlyChange: (Boolean) -> Unit,
    onShowRegionRestrictedChannelsChange: (Boolean) -> Unit,
    onUseDeviceLocation: () -> Unit,
    onSelectWeatherLocation: (WeatherLocation) -> Unit,
    onWeatherUnitChange: (TemperatureUnit) -> Unit,
    onWeatherRefresh: () -> Unit,
    onClearWeather: () -> Unit,
    onSearchWeatherLocations: (String, (List<WeatherLocationSearchResult>, String?) -> Unit) -> Unit,
    onUpdateAction: () -> Unit,
    onDeleteConnection: (String) -> Unit, // delete the connection with this id, once confirmed
    hiddenCount: Int,
    onRestoreHidden: () -> Unit,
    portugueseOnly: Boolean,
    onClearHistoryData: () -> Unit, // clear recently watched, once confirmed
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val tab = remember { mutableStateOf(SettingsTab.Connections) }
    val focus = remember { SettingsFocusTargets() }
    val rememberFocus: (String) -> Unit = remember(focus) { { key -> focus.activeKey = key } }
    val query = remember { mutableStateOf("") }
    val search = remember { mutableStateOf(SettingsWeatherSearch.Idle) }
    val dialogOrigin = remember { mutableStateOf<String?>(null) }
    val pendingDelete = remember { mutableStateOf<IptvConnection?>(null) }
    val pendingFocus = remember { mutableStateOf<String?>(SettingsTab.Connections.tag) }
    val pendingClearHistory = remember { mutableStateOf(false) }
    val crashSummary = remember { mutableStateOf(AppDiagnostics.crashSummary(context)) }

    // A queued focus key waits until a control registers it, then takes focus once.
    val pendingKey = pendingFocus.value
    val target = pendingKey?.let { focus.targets[it] }
    LaunchedEffect(pendingKey, target) {
        if (target != null && runCatching { target.requestFocus() }.isSuccess) pendingFocus.value = null
    }

    BoxWithConstraints(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp)) {
        val firstContent = when (tab.value) {
            SettingsTab.Connections -> "settings-add-connection"
            SettingsTab.Weather -> settingsWeatherQueryTag
            SettingsTab.Preferences -> "settings-portuguese-filter"
            SettingsTab.App -> "settings-update-action"
        }
        val compactLayout = maxWidth < 760.dp
        val box = this
        Column {
            box.SettingsScreenBoxContent(focus, rememberFocus, tab, onBack, firstContent, keyboard, pendingFocus)
            SettingsScreenTabContent(
                compactLayout, tab, focus, weather, rememberFocus, query, onUseDeviceLocation,
                onSelectWeatherLocation, onWeatherUnitChange, onWeatherRefresh, onClearWeather, connections,
                onAddConnection, scope, onEditConnection, dialogOrigin, pendingDelete, pendingFocus, search,
                onSearchWeatherLocations, portugueseOnly, onPortugueseCatalogOnlyChange, showRegionRestrictedChannels,
                onShowRegionRestrictedChannelsChange, hiddenCount, onRestoreHidden, updateState, onUpdateAction,
                historyCount, pendingClearHistory, crashSummary, context,
            )()
        }
    }

    pendingDelete.value?.let { connection ->
        SettingsConfirmDialog(
            "Delete connection?",
            "\"${connection.name}\" and its saved data will be removed from this device.",
            "Delete", "settings-delete-dialog", focus, rememberFocus, pendingFocus, dialogOrigin,
            onDone = { pendingDelete.value = null },
        ) { onDeleteConnection(connection.id) }
    }
    if (pendingClearHistory.value) {
        SettingsConfirmDialog(
            "Clear recently watched?",
            "All $historyCount entries in Recent will be removed.",
            "Clear", "settings-history-dialog", focus, rememberFocus, pendingFocus, dialogOrigin,
            onDone = { pendingClearHistory.value = false },
            onConfirm = onClearHistoryData,
        )
    }
}

/**
 * A confirmation whose Cancel button (tag "<tag>-cancel") takes focus when it opens; either answer closes
 * it and sends focus back to the control that opened it.
 */
@Composable
private fun SettingsConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    tag: String,
    focus: SettingsFocusTargets,
    rememberFocus: (String) -> Unit,
    pendingFocus: MutableState<String?>,
    dialogOrigin: MutableState<String?>,
    onDone: () -> Unit,
    onConfirm: () -> Unit,
) {
    LaunchedEffect(tag) { pendingFocus.value = "$tag-cancel" }
    val close = { confirmed: Boolean ->
        onDone()
        pendingFocus.value = dialogOrigin.value
        if (confirmed) onConfirm()
    }
    AlertDialog(
        onDismissRequest = { close(false) },
        modifier = Modifier.testTag(tag),
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            SettingsActionButton(
                confirmLabel,
                Modifier.settingsFocusTarget(focus, "$tag-confirm", rememberFocus = rememberFocus).testTag("$tag-confirm"),
            ) { close(true) }
        },
        dismissButton = {
            SettingsActionButton(
                "Cancel",
                Modifier.settingsFocusTarget(focus, "$tag-cancel", rememberFocus = rememberFocus).testTag("$tag-cancel"),
            ) { close(false) }
        },
    )
}
