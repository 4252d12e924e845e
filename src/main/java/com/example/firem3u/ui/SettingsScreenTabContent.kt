/*
 * Draws the content area of a settings screen, switching on the SettingsTab held in tabState among
 * connections, weather, preferences and app panels. Every value and callback arrives through the
 * constructor, and invoke() only reads them and writes back to the shared MutableState holders, so
 * the state lives with the caller rather than in this object. Buttons register under string keys
 * with settingsFocusTarget and, when pressed, usually store that same key in pendingFocus.
 * Confirmations are requested indirectly, by setting dialogOrigin together with a pending value
 * such as pendingDelete or pendingClearHistory. Weather searches carry a request id so that only a
 * reply to the current search is stored in search.
 */
package com.example.firem3u.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.R
import com.example.firem3u.data.AppDiagnostics
import com.example.firem3u.data.UpdateUiState
import com.example.firem3u.data.WeatherLocationSearchResult
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bundles the inputs for one render of the settings body and holds no state of its own. The
 * MutableState parameters are how button presses report back: query, search, pendingFocus,
 * dialogOrigin, pendingDelete, pendingClearHistory and crashSummary are written here. Plain values
 * such as connections, hiddenCount, historyCount and updateState are snapshots that change only
 * when the caller builds a new instance.
 */
internal class SettingsScreenTabContent(
    private val compactLayout: Boolean,
    private val tabState: MutableState<SettingsTab>,
    private val focus: SettingsFocusTargets,
    private val weatherState: WeatherState,
    private val rememberFocus: (String) -> Unit,
    private val query: MutableState<String>,
    private val onUseDeviceLocation: () -> Unit,
    private val onSelectWeatherLocation: (WeatherLocation) -> Unit,
    private val onWeatherUnitChange: (TemperatureUnit) -> Unit,
    private val onWeatherRefresh: () -> Unit,
    private val onClearWeather: () -> Unit,
    private val connections: List<IptvConnection>,
    private val onAdd: () -> Unit,
    private val scope: CoroutineScope,
    private val onEdit: (IptvConnection) -> Unit,
    private val dialogOrigin: MutableState<String?>,
    private val pendingDelete: MutableState<IptvConnection?>,
    private val pendingFocus: MutableState<String?>,
    private val search: MutableState<SettingsWeatherSearch>,
    private val onSearchWeatherLocations: (String, (List<WeatherLocationSearchResult>, String?) -> Unit) -> Unit,
    private val portugueseCatalogOnly: Boolean,
    private val onPortugueseCatalogOnlyChange: (Boolean) -> Unit,
    private val showRegionRestrictedChannels: Boolean,
    private val onShowRegionRestrictedChannelsChange: (Boolean) -> Unit,
    private val hiddenCount: Int,
    private val onRestoreHidden: () -> Unit,
    private val updateState: UpdateUiState,
    private val onUpdateAction: () -> Unit,
    private val historyCount: Int,
    private val pendingClearHistory: MutableState<Boolean>,
    private val crashSummary: MutableState<String?>,
    private val context: Context
) {
    // Calling the object composes the panel for the current tab; the opt-in covers the
    // bring-into-view API used by the connection rows.
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        // The outer box is one focus group with shared exit rules, so D-pad focus leaving any
        // tab's content passes through the same properties. Padding is 12 dp in compact layout and
        // 16 dp otherwise.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (compactLayout) 12.dp else 16.dp)
                .focusProperties(
                    remember(tabState) {
                        // This is keyed on the tabState holder, not on its value, so the same
                        // properties object is kept across tab switches and is handed the holder
                        // itself rather than a fixed tab.
                        TabExitFocusProperties(focus, tabState)
                    }
                )
                .focusGroup(),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading tabState.value here recomposes the box when the tab changes. Each branch
            // builds its own tree, so remembered values and scroll positions inside a branch are
            // lost once another tab is shown.
            when (tabState.value) {
                SettingsTab.Connections -> {
                    // Spacing between header, message and list tightens from 12 dp to 8 dp in
                    // compact layout.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(if (compactLayout) 8.dp else 12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title takes all remaining width through weight(1f), which pushes the
                        // add button to the right edge of the header.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Connections",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium
                            )
                            // The add button has a fixed focus key, and onAdd is passed straight
                            // through without setting pendingFocus.
                            SettingsActionButton(
                                text = "Add Connection",
                                modifier = Modifier.settingsFocusTarget(
                                    focus = focus,
                                    key = "settings-add-connection",
                                    rememberFocus = rememberFocus
                                ).testTag("settings-add-connection"),
                                onClick = onAdd
                            )
                        }

                        // With no connections, the message appears under the header and the list
                        // below stays in place but empty.
                        if (connections.isEmpty()) {
                            Text(
                                text = "No connections saved.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        // weight(1f) gives the list only the height left after the header and
                        // message, which lets verticalScroll scroll inside it instead of growing
                        // the column past the screen.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(4.dp)
                                .testTag("settings-connections-list"),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // key(connection.id) ties each row's remembered requester and
                            // callbacks to the connection's id, so reordering or removing an entry
                            // does not hand one row's state to another.
                            connections.forEach { connection ->
                                key(connection.id) {
                                    // One requester per row, created once and kept for as long as
                                    // that id stays in the list.
                                    val rowIntoView = remember { BringIntoViewRequester() }
                                    // The background is drawn before the inner padding, so the
                                    // rounded 10 dp surface also covers the 12 dp inset around the
                                    // text and buttons. onFocusChanged on the row also reports
                                    // focus held by its Edit or Delete child, and that is passed
                                    // to BringIntoViewOnFocus together with this row's requester
                                    // and the shared scope.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                                            .bringIntoViewRequester(rowIntoView)
                                            .onFocusChanged(BringIntoViewOnFocus(scope, rowIntoView))
                                            .testTag("settings-provider-row-${connection.id}")
                                            .padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(
                                            modifier = Modifier
                                                .weight(1f)
                                                .padding(end = 12.dp),
                                            verticalArrangement = Arrangement.Top,
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            // Long names wrap to at most two lines and then end in
                                            // an ellipsis.
                                            Text(
                                                text = connection.name,
                                                fontWeight = FontWeight.SemiBold,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 2
                                            )
                                            // Only the connection type is listed, not its address.
                                            Text(
                                                text = connection.type.name,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = 13.sp
                                            )
                                        }
                                        // The tags include the id, so each button gets its own
                                        // focus key and test tag; an id of 7 gives
                                        // settings-provider-edit-7 and settings-provider-delete-7.
                                        val editTag = "settings-provider-edit-${connection.id}"
                                        val deleteTag = "settings-provider-delete-${connection.id}"
                                        // The click lambda is remembered per onEdit and
                                        // connection, so it is rebuilt when the connection object
                                        // changes and always passes the current one.
                                        SettingsActionButton(
                                            text = "Edit",
                                            modifier = Modifier.settingsFocusTarget(
                                                focus = focus,
                                                key = editTag,
                                                rememberFocus = rememberFocus
                                            ).testTag(editTag),
                                            onClick = remember(onEdit, connection) { { onEdit(connection) } }
                                        )
                                        Spacer(modifier = Modifier.width(10.dp))
                                        // Delete removes nothing itself: it parks the connection
                                        // in pendingDelete and records this button's tag as both
                                        // dialogOrigin and pendingFocus, leaving the actual
                                        // removal to whatever reacts to pendingDelete.
                                        SettingsActionButton(
                                            text = "Delete",
                                            modifier = Modifier.settingsFocusTarget(
                                                focus = focus,
                                                key = deleteTag,
                                                rememberFocus = rememberFocus
                                            ).testTag(deleteTag),
                                            onClick = remember(deleteTag, connection) {
                                                {
                                                    // Both tags name this same button, the control that
                                                    // raised the request.
                                                    dialogOrigin.value = deleteTag
                                                    pendingFocus.value = deleteTag
                                                    pendingDelete.value = connection
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The weather tab hands its layout to SettingsWeatherPanel and supplies the
                // callbacks that link the panel to query, search and pendingFocus.
                SettingsTab.Weather -> {
                    // Reading both values during composition subscribes this branch, so typing or
                    // a search reply recomposes the panel with the new values.
                    val queryValue = query.value
                    val searchValue = search.value
                    SettingsWeatherPanel(
                        weatherState = weatherState,
                        query = queryValue,
                        search = searchValue,
                        focus = focus,
                        rememberFocus = rememberFocus,
                        onQueryChange = remember(query) {
                            { value ->
                                query.value = value
                                // Emptying the field resets the search state. Typing non-blank
                                // text leaves earlier results or an earlier error in place until a
                                // new search runs.
                                if (value.isBlank()) {
                                    search.value = search.value.reset()
                                }
                            }
                        },
                        onUseDeviceLocation = remember(onUseDeviceLocation) {
                            {
                                // Handlers here store the tag of the control that should receive
                                // focus before calling out; the refresh and clear handlers below
                                // follow the same order.
                                pendingFocus.value = settingsWeatherUseDeviceTag
                                onUseDeviceLocation()
                            }
                        },
                        onSearch = {
                            val trimmed = query.value.trim()
                            if (trimmed.isNotBlank()) {
                                // The handler is not remembered and reads query.value only when it
                                // is invoked, so it searches the text as it stands at that moment.
                                // The text is trimmed, so "  Porto " becomes "Porto", and a blank
                                // entry changes nothing, not even pendingFocus.
                                pendingFocus.value = settingsWeatherQueryTag
                                // start() is applied before the id is read, so requestId holds
                                // this search's id, and the reply closure captures that number by
                                // value.
                                search.value = search.value.start()
                                val requestId = search.value.requestId
                                // No thread is assumed for the callback: the reply is moved onto
                                // Dispatchers.Main through the shared scope before search is
                                // touched.
                                onSearchWeatherLocations(trimmed) { results, error ->
                                    scope.launch(Dispatchers.Main) {
                                        // A reply to a search that was reset or replaced since is dropped.
                                        if (search.value.requestId != requestId) return@launch
                                        // An error wins over results, so a non-null error gives
                                        // Error even if results is non-empty. Otherwise an empty
                                        // list gives Empty and any other list gives Results. The
                                        // chosen state is stamped with the same requestId, so the
                                        // stored value still carries this search's id.
                                        search.value = when {
                                            error != null -> SettingsWeatherSearch.Error(error)
                                            results.isEmpty() -> SettingsWeatherSearch.Empty
                                            else -> SettingsWeatherSearch.Results(results)
                                        }.copy(requestId = requestId)
                                    }
                                }
                            }
                        },
                        onUseLocation = remember(onSelectWeatherLocation, query) {
                            { location ->
                                pendingFocus.value = settingsWeatherSearchTag
                                // After a location is picked, the query is emptied and the search
                                // reset, the same cleanup that Clear performs, with focus aimed at
                                // the search control.
                                onSelectWeatherLocation(location)
                                query.value = ""
                                search.value = search.value.reset()
                            }
                        },
                        onWeatherUnitChange = onWeatherUnitChange,
                        onRefresh = remember(onWeatherRefresh) {
                            {
                                // The refresh button's tag is stored before onWeatherRefresh runs.
                                pendingFocus.value = settingsWeatherRefreshTag
                                onWeatherRefresh()
                            }
                        },
                        onClear = remember(onClearWeather, query) {
                            {
                                // Clear runs onClearWeather and then empties the query and resets
                                // the search, but unlike choosing a location it aims focus at the
                                // query field.
                                pendingFocus.value = settingsWeatherQueryTag
                                onClearWeather()
                                query.value = ""
                                search.value = search.value.reset()
                            }
                        }
                    )
                }

                // Preferences are two option groups, each inside a SettingsPreferenceFrame with
                // its own test tag. Their values arrive as plain Booleans and changes go straight
                // to the caller's callbacks, so nothing is stored here.
                SettingsTab.Preferences -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                            .testTag("settings-preferences-list"),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "Preferences",
                            style = MaterialTheme.typography.titleMedium
                        )
                        SettingsPreferenceFrame("settings-portuguese-frame") {
                            PortugueseCatalogOptions(
                                enabled = portugueseCatalogOnly,
                                focus = focus,
                                rememberFocus = rememberFocus,
                                onEnabledChange = onPortugueseCatalogOnlyChange
                            )
                        }
                        SettingsPreferenceFrame("settings-region-frame") {
                            RegionRestrictionOptions(
                                showRegionRestrictedChannels = showRegionRestrictedChannels,
                                focus = focus,
                                rememberFocus = rememberFocus,
                                onShowRegionRestrictedChannelsChange = onShowRegionRestrictedChannelsChange
                            )
                        }
                    }
                }

                // The App tab is one scrolling column: update status and action, recent-history
                // clearing, restoring hidden items, the locally recorded crash report, and a
                // closing note.
                SettingsTab.App -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "App",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("settings-update-row"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    text = "App Updates",
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = updateState.statusText,
                                    color = if (updateState.isError) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    fontSize = 13.sp,
                                    modifier = Modifier.testTag("settings-update-status")
                                )
                                // The progress bar exists only while progressPercent is non-null.
                                // The percent is scaled to a fraction, so 45 gives 0.45, and the
                                // lambda is remembered per percent value.
                                updateState.progressPercent?.let { percent ->
                                    val progress = remember(percent) {
                                        { percent / 100f }
                                    }
                                    LinearProgressIndicator(
                                        progress = progress,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(3.dp)
                                            .testTag("settings-update-progress")
                                    )
                                }
                            }
                            // The label comes from updateState, and isBusy disables the button
                            // both as a focus target and for clicks while it is true.
                            SettingsActionButton(
                                text = updateState.actionLabel,
                                modifier = Modifier.settingsFocusTarget(
                                    focus = focus,
                                    key = "settings-update-action",
                                    enabled = !updateState.isBusy,
                                    rememberFocus = rememberFocus
                                ).testTag("settings-update-action"),
                                enabled = !updateState.isBusy,
                                onClick = onUpdateAction
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.settings_recent),
                                contentDescription = null,
                                modifier = Modifier.size(32.dp)
                            )
                            Text(
                                text = "Recent",
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 10.dp),
                                fontWeight = FontWeight.SemiBold
                            )
                            // With an empty history the label reads "Clear Recent (0)" and the
                            // button can neither take focus nor be clicked. Otherwise a press only
                            // raises pendingClearHistory and clears nothing itself.
                            SettingsActionButton(
                                text = "Clear Recent ($historyCount)",
                                modifier = Modifier.settingsFocusTarget(
                                    focus = focus,
                                    key = "settings-clear-recent",
                                    enabled = historyCount > 0,
                                    rememberFocus = rememberFocus
                                ).testTag("settings-clear-recent"),
                                enabled = historyCount > 0,
                                onClick = remember {
                                    {
                                        // The remembered lambda has no keys, so it keeps the
                                        // holders captured in the first composition. Like the
                                        // delete flow, it records this button's tag as dialog
                                        // origin and focus target alongside the pending flag.
                                        dialogOrigin.value = "settings-clear-recent"
                                        pendingFocus.value = "settings-clear-recent"
                                        pendingClearHistory.value = true
                                    }
                                }
                            )
                        }

                        // The restore button and its note appear only when at least one item is
                        // hidden. A press stores the button's key in pendingFocus and then calls
                        // onRestoreHidden.
                        if (hiddenCount > 0) {
                            SettingsActionButton(
                                text = "Restore hidden items ($hiddenCount)",
                                modifier = Modifier.settingsFocusTarget(
                                    focus = focus,
                                    key = "settings-restore-hidden",
                                    rememberFocus = rememberFocus
                                ).testTag("settings-restore-hidden"),
                                onClick = remember(tabState, onRestoreHidden) {
                                    {
                                        pendingFocus.value = "settings-restore-hidden"
                                        onRestoreHidden()
                                    }
                                }
                            )
                            Text(
                                text = "Shows hidden titles from the selected provider again.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp
                            )
                        }

                        // This block appears only while crashSummary holds text. Clearing deletes
                        // the stored report through AppDiagnostics.clear, nulls crashSummary so
                        // the block is dropped on the next recomposition, and stores this button's
                        // key in pendingFocus.
                        crashSummary.value?.let { summary ->
                            Text(
                                text = "Previous crash recorded locally: $summary",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp
                            )
                            SettingsActionButton(
                                text = "Clear report",
                                modifier = Modifier.settingsFocusTarget(
                                    focus = focus,
                                    key = "settings-clear-report",
                                    rememberFocus = rememberFocus
                                ).testTag("settings-clear-report"),
                                onClick = {
                                    AppDiagnostics.clear(context)
                                    crashSummary.value = null
                                    pendingFocus.value = "settings-clear-report"
                                }
                            )
                        }

                        // A fixed footer note closes the App column.
                        Text(
                            text = "Bring-your-own-provider player • No channels or subscriptions included",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }

            }
        }
    }
}
