/*
 * Draws the app title and a fixed row of destination buttons above the top-level screens. Each
 * button sends its entry's screen through onNavigate, shows bold text and a selected semantics
 * flag when it is the current screen, and is disabled when it needs a connection and none is
 * present.
 */
package com.example.firem3u.ui

import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.WeatherState

/**
 * The list order is the order on the bar; entries flagged requiresConnection are the ones disabled
 * without a connection.
 */
private val topNavigationEntries = listOf(
    NavigationEntry(Screen.Home, "Home", Icons.Default.Home, testTag = "nav-home"),
    NavigationEntry(Screen.Live, "Live TV", Icons.Default.PlayArrow, requiresConnection = true, testTag = "nav-live"),
    NavigationEntry(Screen.Movies, "Movies", Icons.Default.Star, requiresConnection = true, testTag = "nav-movies"),
    NavigationEntry(Screen.Series, "Series", Icons.Default.List, requiresConnection = true, testTag = "nav-series"),
    NavigationEntry(Screen.EpgGrid, "Guide", Icons.Default.DateRange, requiresConnection = true, testTag = "nav-guide"),
    NavigationEntry(Screen.Favorites, "Favorites", Icons.Default.Favorite, testTag = "nav-favorites"),
    NavigationEntry(Screen.Recent, "Recent", Icons.Default.Refresh, testTag = "nav-recent"),
    NavigationEntry(Screen.Search, "Search", Icons.Default.Search, requiresConnection = true, testTag = "nav-search"),
    NavigationEntry(Screen.Settings, "Settings", Icons.Default.Settings, testTag = "nav-settings"),
)

/**
 * The bar above the top-level screens: one entry per destination, the current one marked. Entries
 * that need a connection are disabled until one is selected.
 */
@Composable
internal fun AppTopNavigationBar(
    current: Screen,
    hasConnection: Boolean,
    weatherState: WeatherState,
    onCurrentFocusReady: (FocusRequester?) -> Unit,
    onNavigate: (Screen) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("FireM3U", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(end = 16.dp))
        // Entries are compared to current by screen, so exactly one is marked when current is in
        // the list and none otherwise.
        topNavigationEntries.forEach { entry ->
            val selected = entry.screen == current
            TextButton(
                onClick = NavigateToEntryScreen(onNavigate, entry),
                enabled = hasConnection || !entry.requiresConnection,
                // Tight enough that all entries fit a 960 dp wide TV screen.
                contentPadding = PaddingValues(horizontal = 8.dp),
                modifier = Modifier.testTag(entry.testTag).semantics { this.selected = selected },
            ) {
                // The icon is decorative; the label text beside it names the button for
                // accessibility.
                Icon(entry.icon, contentDescription = null)
                Text(
                    entry.label,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 4.dp),
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
