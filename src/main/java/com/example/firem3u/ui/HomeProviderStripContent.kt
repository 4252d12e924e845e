/*
 * Lays out the home footer row: a scrolling strip of provider connection cards followed by a
 * Favorites action. It runs inside a BoxWithConstraints scope so it can size the cards from
 * maxWidth. The Favorites width, scaled by font size, is reserved first, and the cards share what
 * is left. Tapping a card reports its id through onSelectConnection. The card whose id equals
 * selectedConnectionId is drawn in primary colors, and the Favorites action calls onOpenFavorites.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.firem3u.model.IptvConnection

internal class HomeProviderStripContent(
    private val connections: List<IptvConnection>,
    private val selectedConnectionId: String?,
    private val onSelectConnection: (String) -> Unit,
    private val onOpenFavorites: () -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val footerGap = 12.dp
        // Screens narrower than 1050dp get the smaller 154dp Favorites width. Wider screens get
        // 192dp.
        val favoritesWidth = if (maxWidth < 1050.dp) 154.dp else 192.dp
        val density = LocalDensity.current
        // The font scale is floored at 1. Larger text widens the Favorites action, but smaller
        // text never shrinks it below its base width.
        val fontScale = density.fontScale.coerceAtLeast(1f)
        val favoritesActionWidth = favoritesWidth * fontScale
        val footerActionCount = 1
        // The reserved space is the action width plus one gap on each side. At 154dp and scale 1,
        // that is 154 + 12 × 2 = 178dp.
        val footerReserved = favoritesActionWidth * footerActionCount + footerGap * (footerActionCount + 1)
        // The 220dp floor keeps the provider area from going to zero or negative on very narrow
        // constraints.
        val providerAreaWidth = (maxWidth - footerReserved).coerceAtLeast(220.dp)
        // A single card fills the provider area, clamped between 180dp and
        // HOME_PROVIDER_CARD_WIDTH. Otherwise the gaps between cards are subtracted before
        // dividing. For example, with an 822dp area and 3 connections, (822 − 24) / 3 = 266dp
        // before clamping.
        val providerCardWidth = if (connections.size == 1) {
            providerAreaWidth.coerceIn(180.dp, HOME_PROVIDER_CARD_WIDTH)
        } else {
            val totalProviderGap = footerGap * (connections.size - 1)
            ((providerAreaWidth - totalProviderGap) / connections.size).coerceIn(180.dp, HOME_PROVIDER_CARD_WIDTH)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(footerGap),
        ) {
            // Weight 1 gives the strip whatever the Favorites action leaves. Because cards are
            // clamped to at least 180dp, their total can exceed that space, and the row then
            // scrolls.
            LazyRow(
                modifier = Modifier
                    .weight(1f)
                    .height(HOME_PROVIDER_CARD_HEIGHT)
                    .testTag("home-provider-strip"),
                horizontalArrangement = Arrangement.spacedBy(footerGap),
            ) {
                // Items are keyed by connection id so each card keeps its state when the list
                // reorders. LazyRow requires these keys to be unique.
                this.items(connections, key = { it.id }) { connection ->
                    val selected = connection.id == selectedConnectionId
                    val cardShape = RoundedCornerShape(8.dp)
                    Surface(
                        modifier = Modifier
                            .width(providerCardWidth)
                            .height(HOME_PROVIDER_CARD_HEIGHT)
                            .testTag("provider-card-${connection.id}")
                            .clip(cardShape)
                            .connectionTvFocusTarget(connection, selected, cardShape, onSelectConnection),
                        shape = cardShape,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                        onClick = { onSelectConnection(connection.id) },
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // When the card is selected, the badge is disabled and its accent
                            // switches to onPrimary so it contrasts with the primary background.
                            ConnectionImageBadge(
                                connection = connection,
                                modifier = Modifier.size(HOME_TV_FOCUS_PADDING + HOME_PROVIDER_CARD_HEIGHT - 10.dp, HOME_TV_FOCUS_PADDING + 38.dp),
                                enabled = !selected,
                                accent = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                text = connection.name,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // This width equals the one reserved in footerReserved, so the computed card widths
            // match the space the strip actually gets.
            HomeFooterAction(
                label = "Favorites",
                icon = Icons.Default.Star,
                modifier = Modifier
                    .width(favoritesActionWidth),
                testTag = "home-favorites",
                onClick = onOpenFavorites,
            )
        }
    }
}
