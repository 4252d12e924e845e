/*
 * Draws one Home shelf card and wires the remote's Menu key to a handler the enclosing screen
 * supplies through a composition local. The card follows its own focus through a remembered
 * interaction source to switch container, content and border colours. It shows a type icon until
 * the artwork loads and overlays a progress bar computed from the WatchProgress passed in. Outside
 * a provider the Menu key still gets consumed, but the default handler does nothing.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchProgress

/** What the remote's Menu key does on a Home card: Home opens the item's menu (favourite, hide). */
internal val LocalHomeItemMenu = staticCompositionLocalOf<(PlaybackItem) -> Unit> { {} }

/** A shelf card: artwork (or an icon), title, subtitle and the watched part of unfinished items. */
@Composable
internal fun HomeMediaCard(
    item: PlaybackItem,
    subtitle: String,
    onClick: () -> Unit,
    width: Dp,
    height: Dp,
    testTag: String,
    progress: WatchProgress?,
    modifier: Modifier = Modifier,
) {
    // Shared with the Surface so the focused flag below follows this card's own focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // HomeScreen provides a lambda here that stores the item and so opens its menu dialog.
    val openMenu = LocalHomeItemMenu.current
    // The key handler acts on the key-up of Menu only and returns true to consume it; every other
    // key returns false and passes on, so D-pad moves and Select still reach the Surface.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(width, height)
            .testTag(testTag)
            .onKeyEvent { if (it.key == Key.Menu && it.type == KeyEventType.KeyUp) { openMenu(item); true } else false },
        shape = RoundedCornerShape(8.dp),
        color = if (focused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (focused) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        border = BorderStroke(3.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent),
        interactionSource = interactionSource,
    ) {
        Column {
            // The artwork box takes weight 1f, so it fills whatever height is left after the two
            // text lines inside the fixed card height.
            Box(Modifier.fillMaxWidth().weight(1f).padding(3.dp), contentAlignment = Alignment.Center) {
                // The icon stands in until the artwork has loaded, and stays when there is none.
                var loaded by remember(item.posterUrl) { mutableStateOf(false) }
                // Live items get the TV icon and everything else the film icon; because loaded is
                // keyed on posterUrl, a card whose URL changes falls back to the icon until the
                // new image succeeds.
                if (!loaded) Icon(if (item.isLive) Icons.Filled.Tv else Icons.Filled.Movie, contentDescription = null, modifier = Modifier.size(40.dp))
                // Null or blank URLs skip the request entirely, so loaded stays false and the icon
                // remains.
                if (!item.posterUrl.isNullOrBlank()) {
                    // Composed after the icon in the same centred box, so it draws over the icon;
                    // ContentScale.Fit keeps the whole image visible inside the box.
                    AsyncImage(
                        model = item.posterUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        onSuccess = { loaded = true },
                        onError = { loaded = false },
                    )
                }
                // Completed items and those without a positive duration get no bar, which also
                // avoids dividing by zero. Example: 30,000ms of 120,000ms gives 0.25; a position
                // past the duration clamps to 1, a negative one to 0.
                val watched = progress?.takeIf { !it.completed && it.durationMs > 0L }?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
                if (watched != null) {
                    // Pinned to the bottom edge of the artwork box and 4dp tall, so it overlays
                    // the image instead of taking layout space.
                    LinearProgressIndicator(progress = { watched }, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp))
                }
            }
            // Title and subtitle each keep to one line with ellipsis, so long text never changes
            // the card's fixed size.
            Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
