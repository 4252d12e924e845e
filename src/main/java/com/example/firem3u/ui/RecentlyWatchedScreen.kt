/*
 * Lists watch history entries as focusable cards under a header with a Home button, in the order
 * the list is given. Each card shows artwork, title, a kind label and a relative watched time.
 * Clicking a card hands the entry's PlaybackItem to onOpenHistoryItem. Each row reads its focus
 * from its own interaction source, which also sets the card's colours and border.
 */
package com.example.firem3u.ui

import android.text.format.DateUtils
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem

/** The watch history, newest first; a row opens its item. [onHome] leaves for Home. */
@Composable
internal fun RecentlyWatchedScreen(
    history: List<WatchHistoryItem>,
    onHome: () -> Unit,
    onOpenHistoryItem: (PlaybackItem) -> Unit,
) {
    // Same outer padding and 12 dp spacing as the search screen, so the header sits in the same
    // place on both.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 48.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Recently watched", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            FocusButton("Home", Modifier.testTag("recent-home"), onClick = onHome)
        }
        // An empty history shows this hint. The LazyColumn below is still composed but has no
        // rows.
        if (history.isEmpty()) {
            Text("Nothing watched yet. What you play shows up here.", style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by connection id and item id joined with a newline, so the same item
            // id from two connections stays distinct. Lazy list keys must be unique, so history
            // may not hold the same pair twice. Test tags use the list position, so the first row
            // is "recent-item-0".
            itemsIndexed(history, key = { _, entry -> "${entry.item.sourceConnectionId}\n${entry.item.id}" }) { index, entry ->
                HistoryRow(entry, Modifier.testTag("recent-item-$index")) { onOpenHistoryItem(entry.item) }
            }
        }
    }
}

@Composable
private fun HistoryRow(entry: WatchHistoryItem, modifier: Modifier, onClick: () -> Unit) {
    // The Card receives this source, so the focus collected here is the card's own.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = MaterialTheme.colorScheme
    // Focus swaps the container to primaryContainer and adds a 3 dp primary border. Unfocused
    // cards have no border at all.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        interactionSource = interactionSource,
        colors = CardDefaults.cardColors(containerColor = if (focused) colors.primaryContainer else colors.surfaceVariant),
        border = if (focused) BorderStroke(3.dp, colors.primary) else null,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Artwork is a fixed 96 by 64 dp thumbnail, and the text column takes the rest of the
            // width.
            MediaArtwork(entry.item.posterUrl, Modifier.size(96.dp, 64.dp), live = entry.item.isLive)
            Spacer(Modifier.size(16.dp))
            Column(Modifier.weight(1f)) {
                Text(entry.item.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Live is checked first, so a live item with a seriesId still reads "Live".
                // Anything neither live nor in a series is labelled "Movie".
                val kind = when {
                    entry.item.isLive -> "Live"
                    entry.item.seriesId != null -> "Episode"
                    else -> "Movie"
                }
                // The relative time is computed against the clock at composition, giving text such
                // as "5 minutes ago". It does not advance until the row recomposes.
                Text(
                    "$kind · ${DateUtils.getRelativeTimeSpanString(entry.watchedAtMs)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}
