/*
 * Provides the small building blocks of the Home header and entry row: a brand mark with the app
 * name, a header button that forwards to FocusButton with a test tag, and a focus-tinted icon
 * tile. The tile reads its own focus through a remembered interaction source that it shares with
 * its Surface. Its colours therefore follow D-pad focus without any outside state.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.firem3u.R

/** The app's mark and name, at the start of the Home header. */
@Composable
internal fun HomeBrandLogo(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The mark is decorative beside the visible name, so it has no content description; the
        // 8dp clip rounds the corners of the 36dp square.
        Image(
            painterResource(R.drawable.firem3u_brand_mark),
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
        )
        // The name is written directly rather than read from resources, so it is not translated.
        Text("FireM3U", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}

/** A button of the Home header (Settings). */
@Composable
internal fun HomeHeaderAction(label: String, testTag: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only adds the test tag, after the caller's modifier; focus requesters and focus listeners
    // come in through modifier, as HomeHeaderContent passes them.
    FocusButton(text = label, modifier = modifier.testTag(testTag), onClick = onClick)
}

/** A labelled icon tile of Home (Favorites and the entries); it takes the primary colour while focused. */
@Composable
internal fun HomeFooterAction(label: String, icon: ImageVector, modifier: Modifier = Modifier, testTag: String, onClick: () -> Unit) {
    // The same source is handed to the Surface below; remembering it keeps one instance across
    // recompositions, so the focus state collected from it is not lost.
    val interactionSource = remember { MutableInteractionSource() }
    // True while the Surface holds focus and false once it loses it, which recomposes the colours.
    val focused by interactionSource.collectIsFocusedAsState()
    // The caller's modifier comes first in the chain, so a height it already fixes takes
    // precedence over HOME_PROVIDER_CARD_HEIGHT; the Home entry row passes 56dp.
    Surface(
        onClick = onClick,
        modifier = modifier.height(HOME_PROVIDER_CARD_HEIGHT).testTag(testTag),
        shape = RoundedCornerShape(8.dp),
        color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (focused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        interactionSource = interactionSource,
    ) {
        // Centred horizontally with 10dp gaps, so icon and label sit together in the middle of
        // wide tiles; the 14dp padding keeps them off the edges.
        Row(
            Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        ) {
            // No content description, because the label beside it already names the tile.
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp))
            // One line with ellipsis keeps long labels from growing past the fixed tile height.
            Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
