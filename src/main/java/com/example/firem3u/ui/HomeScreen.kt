/*
 * Builds the Home screen from lists and callbacks passed in by its caller. It derives shelves and
 * per-item progress, then lays out the header, connection strip, entry tiles, loading and error
 * rows, and shelves, plus an item menu dialog. Focus is placed once per entry into the screen:
 * readiness flags set by layout listeners, together with saved shelf and entry positions, drive a
 * LaunchedEffect that picks one target. The Menu key on a card reaches this function through
 * LocalHomeItemMenu and sets menuItem. Each dialog button clears menuItem before calling its
 * toggle callback.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.model.WeatherState

/**
 * Visible to the package because other Home files use them; HomeFooterAction takes its tile height
 * from HOME_PROVIDER_CARD_HEIGHT.
 */
internal val HOME_PROVIDER_CARD_WIDTH = 320.dp
internal val HOME_PROVIDER_CARD_HEIGHT = 64.dp
internal val HOME_TV_FOCUS_PADDING = 4.dp
/**
 * Size of every shelf card, passed to HomeShelfRowContent for each shelf.
 */
private val HOME_CARD_WIDTH = 184.dp
private val HOME_CARD_HEIGHT = 156.dp

/** The destinations Home opens directly; Favorites sits in the connection strip, Settings in the header. */
private val homeEntries = listOf(
    NavigationEntry(Screen.Live, "Live TV", Icons.Default.LiveTv, requiresConnection = true, testTag = "home-entry-live"),
    NavigationEntry(Screen.EpgGrid, "Guide", Icons.Default.DateRange, requiresConnection = true, testTag = "home-entry-guide"),
    NavigationEntry(Screen.Movies, "Movies", Icons.Default.Movie, requiresConnection = true, testTag = "home-entry-movies"),
    NavigationEntry(Screen.Series, "Series", Icons.Default.VideoLibrary, requiresConnection = true, testTag = "home-entry-series"),
    NavigationEntry(Screen.Search, "Search", Icons.Default.Search, requiresConnection = true, testTag = "home-entry-search"),
)

/**
 * Home: the header (logo, weather, Settings), the connection strip with Favorites, the entries and
 * the shelves of the selected connection; onOpenLive opens (and loads) Live TV. Focus comes back
 * to the item played, to Settings or to the entry last opened; the Menu key on a card opens its
 * menu (favourite, hide).
 */
@Composable
internal fun HomeScreen(
    connections: List<IptvConnection>,
    selectedConnectionId: String?,
    favoriteItems: List<PlaybackItem>,
    libraryItems: List<PlaybackItem>,
    historyItems: List<WatchHistoryItem>,
    progressItems: List<WatchProgress>,
    loading: Boolean,
    error: String?,
    weatherUiState: WeatherState,
    onSelectConnection: (String) -> Unit,
    onOpenLive: () -> Unit,
    onOpenMovies: () -> Unit,
    onOpenSeries: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenTvGuide: () -> Unit,
    onPlay: (PlaybackItem) -> Unit,
    onAddConnection: () -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
    onToggleHidden: (PlaybackItem) -> Unit,
) {
    // The four saved positions survive configuration changes and process recreation, so the entry,
    // shelf or item last opened can be focused again; the click actions below receive these
    // holders.
    val homeEntryIndex = rememberSaveable(init = HomeEntryIndexInit)
    val homeShelfId = rememberSaveable(init = HomeShelfIdInit)
    val homeItemKey = rememberSaveable(init = HomeItemKeyInit)
    val homeItemIndex = rememberSaveable(init = HomeItemIndexInit)
    // Plain remember, not saveable: the readiness and restore flags start over whenever Home
    // re-enters composition, so focus placement runs again each time.
    val homeEntryFocused = remember { mutableStateOf(false) }
    // Both readiness flags go to layout listeners; the restore effect keys on them because
    // requesting focus through a requester that is not yet attached fails.
    val liveCardReady = remember { mutableStateOf(false) }
    val addConnectionReady = remember { mutableStateOf(false) }
    // Handed to HomeShelfRowContent; the effect uses restoreFocus only once this equals the
    // anchor's item key.
    val attachedKey = remember { mutableStateOf<String?>(null) }
    // Set true after the first successful request, so later runs of the effect return at once and
    // do not pull focus away from the user.
    val restored = remember { mutableStateOf(false) }
    val settingsFocus = remember { FocusRequester() }
    // A single requester for the anchored card only, rather than one per card.
    val restoreFocus = remember { FocusRequester() }
    val addConnectionFocus = remember { FocusRequester() }
    // One requester per entry tile, indexed like homeEntries.
    val entryFocus = remember { List(homeEntries.size) { FocusRequester() } }
    // Set through LocalHomeItemMenu by the Menu key on any card; while non-null the dialog at the
    // end is shown.
    var menuItem by remember { mutableStateOf<PlaybackItem?>(null) }

    // Recomputed only when one of its three inputs changes; its progressByKey feeds every shelf's
    // cards.
    val personalization = remember(progressItems, historyItems, selectedConnectionId) {
        homeScreenPersonalization(progressItems, historyItems, selectedConnectionId)
    }
    // Rebuilt when the connection or any source list changes, with the lists compared by equality
    // as remember keys.
    val shelves = remember(selectedConnectionId, historyItems, progressItems, favoriteItems, libraryItems) {
        buildHomeShelves(selectedConnectionId, historyItems, progressItems, favoriteItems, libraryItems)
    }
    // Resolved on every composition from the saved shelf id, item key and index; null leaves focus
    // to the entry tiles or Settings.
    val anchor = resolveHomeShelfAnchor(shelves, homeShelfId.value, homeItemKey.value, homeItemIndex.value)
    // Focus is placed once, as soon as its target is laid out.
    LaunchedEffect(anchor, attachedKey.value, liveCardReady.value, addConnectionReady.value) {
        // The keys restart the effect whenever the anchor or a readiness flag changes; this guard
        // ends those reruns after the first success.
        if (restored.value) return@LaunchedEffect
        // Branch order sets priority: no connections means Add connection, a saved shelf item
        // beats the entries, and only then the saved entry. A branch yields null until its target
        // is laid out, and the effect waits for the next key change.
        val target = when {
            connections.isEmpty() -> addConnectionFocus.takeIf { addConnectionReady.value }
            anchor != null -> restoreFocus.takeIf { attachedKey.value == anchor.itemKey }
            !liveCardReady.value -> null
            // -1 selects Settings; otherwise the index is clamped, so 2 focuses Movies and an
            // out-of-range 9 falls to the last tile, Search.
            homeEntryIndex.value == -1 -> settingsFocus
            else -> entryFocus[homeEntryIndex.value.coerceIn(0, entryFocus.lastIndex)]
        }
        // requestFocus can throw when the requester is not attached; runCatching turns that into a
        // failed attempt, leaving restored false so a later key change retries.
        if (target != null && runCatching { target.requestFocus() }.isSuccess) restored.value = true
    }

    // Every card below reads this provider, so the Menu key on any of them opens the same dialog.
    CompositionLocalProvider(LocalHomeItemMenu provides { menuItem = it }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp, vertical = 8.dp).testTag("home-screen"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A 52dp header row; HomeHeaderContent reads this box's maxWidth to size the weather
            // strip.
            BoxWithConstraints(Modifier.fillMaxWidth().height(52.dp)) {
                // A new HomeHeaderContent is built each composition; its fields are only the
                // values and holders passed here, so recreating it loses nothing.
                HomeHeaderContent(weatherUiState, settingsFocus, homeEntryIndex, homeShelfId, onOpenSettings, homeEntryFocused).invoke(this)
            }
            // With no connections only the header and the add prompt appear; the return below
            // skips the strip, entries and shelves.
            if (connections.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Text("Add an M3U playlist or an Xtream account to start watching.", style = MaterialTheme.typography.titleLarge)
                    // addConnectionReady, which the restore effect waits on, is handed to this
                    // button's layout listener.
                    FocusButton(
                        text = "Add connection",
                        modifier = Modifier
                            .testTag("home-add-connection")
                            .focusRequester(addConnectionFocus)
                            .onGloballyPositioned(AddConnectionReadyListener(addConnectionReady)),
                        onClick = onAddConnection,
                    )
                }
                return@Column
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                with(HomeProviderStripContent(connections, selectedConnectionId, onSelectConnection, onOpenFavorites)) { invoke() }
            }
            // Tiles follow homeEntries order, so each index matches entryFocus and the values
            // homeEntryIndex takes in the restore effect.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                homeEntries.forEachIndexed { index, entry ->
                    val modifier = Modifier.width(156.dp).height(56.dp).focusRequester(entryFocus[index])
                    // Only the first tile, Live TV, reports layout to liveCardReady; the restore
                    // effect waits on that flag before focusing an entry or Settings.
                    HomeFooterAction(
                        label = entry.label,
                        icon = entry.icon,
                        modifier = if (index == 0) modifier.onGloballyPositioned(LiveCardReadyListener(liveCardReady)) else modifier,
                        testTag = entry.testTag,
                        onClick = EntryOpenAction(index, entry, onOpenLive, onOpenMovies, onOpenSeries, onOpenTvGuide,
                            onOpenSearch, onOpenFavorites, homeShelfId, homeEntryIndex),
                    )
                }
            }
            // Shown above the shelves while loading, without hiding them.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                    // Retry calls onOpenLive, the same callback the Live TV tile passes to its
                    // action.
                    FocusButton(text = "Retry", modifier = Modifier.testTag("error-retry"), onClick = onOpenLive)
                }
            }
            // Only the shelf whose id matches the anchor receives it, so restoreFocus goes to that
            // shelf's row alone.
            shelves.forEach { shelf ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(shelf.title, style = MaterialTheme.typography.titleLarge)
                    // The home-shelf-<id> string tags the row and is also handed to
                    // HomeShelfRowContent.
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().testTag("home-shelf-${shelf.id}"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        content = HomeShelfRowContent(
                            shelf.items, personalization.progressByKey, anchor?.takeIf { it.shelfId == shelf.id }, restoreFocus,
                            "home-shelf-${shelf.id}", HOME_CARD_WIDTH, HOME_CARD_HEIGHT, attachedKey, restored,
                            ShelfItemPlayAction(shelf, onPlay, homeShelfId, homeItemKey, homeItemIndex),
                        ),
                    )
                }
            }
            // Shown below the header, strip and entries when no shelf was built.
            if (shelves.isEmpty()) {
                Text(
                    "What you watch and your favourites of this connection show up here.",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The dialog sits outside the provider and the scrolling column and appears whenever menuItem
    // is non-null.
    menuItem?.let { item ->
        val favorite = favoriteItems.any { it.favoriteKey() == item.favoriteKey() }
        AlertDialog(
            onDismissRequest = { menuItem = null },
            title = { Text(item.title) },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each action clears menuItem first, so the dialog closes whatever the
                    // callback then does.
                    FocusButton(if (favorite) "Remove from favorites" else "Add to favorites", Modifier.testTag("home-menu-favorite")) {
                        menuItem = null
                        onToggleFavorite(item)
                    }
                    FocusButton("Hide", Modifier.testTag("home-menu-hide")) {
                        menuItem = null
                        onToggleHidden(item)
                    }
                }
            },
            dismissButton = { FocusButton("Cancel") { menuItem = null } },
        )
    }
}
