/*
 * Draws one catalog poster as a focusable card: artwork at a 2:3 ratio with a favourite star, the
 * title, and, on full-size cards, a year and rating line. The card keeps its own focus flag and
 * passes it to the row frame styling, and it reports every focus change through onFocus. Info and
 * Bookmark are handled in onKeyEvent on key-up. OK and long press go through combinedClickable to
 * onPlay and onMore.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.model.PlaybackItem

/**
 * A poster with its title. OK plays, a long press opens the actions, Info opens the details and
 * the bookmark key toggles the favourite.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PosterCard(
    item: PlaybackItem,
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    selected: Boolean = false,
    onFocus: (Boolean) -> Unit = {},
    onDetails: () -> Unit = {},
    onFavorite: () -> Unit,
    onPlay: () -> Unit,
    onMore: () -> Unit = {},
) {
    // Local focus flag. It drives only the frame drawing, while onFocus hands the same value to
    // the caller.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .onFocusChanged { focused = it.isFocused; onFocus(it.isFocused) }
            .onKeyEvent {
                // Only key-up acts, so holding Info or Bookmark fires once, on release. Key-down
                // and every other key return false and stay unconsumed.
                if (it.type != KeyEventType.KeyUp) false
                else when (it.key) {
                    Key.Info -> { onDetails(); true }
                    Key.Bookmark -> { onFavorite(); true }
                    else -> false
                }
            }
            .catalogRowFrame(focused, selected)
            .combinedClickable(onClick = onPlay, onLongClick = onMore)
            .padding(6.dp),
    ) {
        // The box fills the card's width and takes its height from the 2:3 ratio, so a card 120 dp
        // wide gets artwork 180 dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
            MediaArtwork(item.posterUrl, Modifier.matchParentSize(), live = item.isLive)
            // The star is layered over the artwork in the top-end corner, inset by 4 dp.
            if (isFavorite) {
                Icon(
                    Icons.Filled.Star,
                    contentDescription = "Favourite",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp),
                )
            }
        }
        // Compact cards show one 15 sp line and full cards allow two 17 sp lines. Both end in an
        // ellipsis when the title is too long.
        Text(
            item.title,
            fontSize = if (compact) 15.sp else 17.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        if (!compact) {
            // Builds the meta line from whichever of year and rating exist. Year 2019 with rating
            // 7.4 gives "2019  ·  ★ 7.4", and a year alone gives "2019". With neither, takeIf
            // yields null and no Text is added. format follows the default locale for the decimal
            // separator.
            listOfNotNull(item.releaseYear?.toString(), item.rating?.let { "★ %.1f".format(it) })
                .takeIf { it.isNotEmpty() }
                ?.let { Text(it.joinToString("  ·  "), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
