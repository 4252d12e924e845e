/*
 * Draws one catalog row as two focus targets: a clickable area with artwork, title and a subtitle
 * line, and a separate star button. Focus on the clickable area is held in local state. That state
 * frames the whole row and is also reported through onLoadEpg, so the caller can react as the user
 * moves. A click calls onPlay and a long press calls onActionSelected.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.model.PlaybackItem

/** A channel/title row: logo, title, now/next (or a status), and a favourite star. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StreamRow(
    item: PlaybackItem,
    isFavorite: Boolean,
    status: String?,
    onToggleFavorite: () -> Unit,
    onLoadEpg: (Boolean) -> Unit,
    onActionSelected: () -> Unit,
    onPlay: () -> Unit,
) {
    // Only the inner row writes this, so focus on the star button leaves the row frame
    // unhighlighted.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).catalogRowFrame(focused, false),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this area all the width the star button leaves.
        Row(
            Modifier
                .weight(1f)
                .onFocusChanged { focused = it.isFocused; onLoadEpg(it.isFocused) }
                .combinedClickable(onClick = onPlay, onLongClick = onActionSelected)
                .testTag("stream-row-${item.id}")
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MediaArtwork(item.posterUrl, Modifier.size(width = 80.dp, height = 56.dp), live = item.isLive)
            Column(Modifier.padding(start = 12.dp)) {
                Text(item.title, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val epg = item.epg
                // A current programme wins over the status, and the status wins over the category
                // name. Now "News" with next "Sport" gives "Now: News  ·  Next: Sport", and
                // without a next programme just "Now: News".
                val line = when {
                    epg?.now != null -> "Now: ${epg.now.title}" + (epg.next?.let { "  ·  Next: ${it.title}" } ?: "")
                    else -> status ?: item.categoryName
                }
                // With no programme, no status and no category name, the second line is left out
                // and only the title shows.
                line?.let {
                    Text(it, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The star sits outside the clickable area, so pressing it toggles the favourite without
        // playing.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline,
                contentDescription = if (isFavorite) "Remove favourite" else "Add favourite",
                tint = if (isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
