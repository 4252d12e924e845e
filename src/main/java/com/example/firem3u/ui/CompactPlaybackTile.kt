/*
 * Draws one playable item as a fixed 112dp row: a clickable area with artwork and text on the
 * left, and a favourite star button on the right. Focus of the clickable area is kept in local
 * state and passed to the outer row's frame, so the whole row is drawn as focused. Play, long
 * press and the star all call straight into the caller's callbacks, and the tile keeps no other
 * state.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

/** A small artwork-and-title tile for grids: OK plays, a long press opens the actions, the star toggles the favourite. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CompactPlaybackTile(
    item: PlaybackItem,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Tracks only the left clickable area. When focus moves onto the star button this turns false,
    // so the frame shows focus for the play target alone.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().height(112.dp).catalogRowFrame(focused, false),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this area all the width the star button leaves. onFocusChanged sits
        // before combinedClickable, so it reports the focus of that clickable node.
        Row(
            Modifier
                .weight(1f)
                .onFocusChanged { focused = it.isFocused }
                .combinedClickable(onClick = onPlay, onLongClick = onLongPress)
                .testTag("playback-tile")
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MediaArtwork(item.posterUrl, Modifier.width(66.dp).height(100.dp), live = item.isLive)
            Column(Modifier.padding(start = 10.dp)) {
                // Titles longer than two lines end in an ellipsis. Below the title, the release
                // year wins over the category name: a year of 2010 shows "2010" whatever the
                // category is, with no year the category shows, and with neither the second line
                // is left out.
                Text(item.title, fontSize = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                (item.releaseYear?.toString() ?: item.categoryName)?.let {
                    Text(it, fontSize = 13.sp, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The star is its own focus target outside the clickable area, so toggling it never starts
        // playback. Its icon, label and tint all follow isFavorite.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarOutline,
                contentDescription = if (isFavorite) "Remove favourite" else "Add favourite",
                tint = if (isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
