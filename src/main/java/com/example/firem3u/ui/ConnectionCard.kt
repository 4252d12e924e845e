/*
 * Renders a selectable connection as a rounded card with a type badge and the connection name. The
 * card's colours, border and badge all switch on the selected flag passed in, so the caller owns
 * the selection. A composed modifier adds a thick focus border and the selected semantics on top
 * of the Surface's own click handling, and it remembers focus per connection id.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection

/** A connection to choose: its badge and name; the selected one is filled with the primary colour. */
@Composable
internal fun ConnectionCard(connection: IptvConnection, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // One shape is shared by the clip, the Surface and the focus border, so all three follow the
    // same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.clip(shape).connectionTvFocusTarget(connection, selected, shape) { onClick() },
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // The badge is sized from the shared home layout constants. It gets enabled = false
            // while the card is selected.
            ConnectionImageBadge(
                connection = connection,
                modifier = Modifier.size(HOME_TV_FOCUS_PADDING + HOME_PROVIDER_CARD_HEIGHT - 10.dp, HOME_TV_FOCUS_PADDING + 38.dp),
                enabled = !selected,
                accent = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
            )
            Text(connection.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
        }
    }
}

/** The kind of a connection as a small tag in its accent colour; dimmed when the card can't be chosen again. */
@Composable
internal fun ConnectionImageBadge(connection: IptvConnection, modifier: Modifier = Modifier, enabled: Boolean, accent: Color) {
    // The when is exhaustive over ConnectionType, so a new type fails to compile until it gets a
    // label here.
    val label = when (connection.type) {
        ConnectionType.XTREAM -> "XC"
        ConnectionType.M3U -> "M3U"
        ConnectionType.DEMO -> "DEMO"
    }
    // Background and border reuse the accent at different alpha values. Enabled gives a 0.18 fill
    // and a full-strength border; disabled gives a 0.28 fill and a 0.6 border.
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = if (enabled) 0.18f else 0.28f))
            .border(1.dp, accent.copy(alpha = if (enabled) 1f else 0.6f), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The focus look of a connection card on a TV: a thick border while focused, and the selection
 * exposed to accessibility and tests.
 */
internal fun Modifier.connectionTvFocusTarget(
    connection: IptvConnection,
    selected: Boolean,
    shape: Shape,
    onSelectConnection: (String) -> Unit,
): Modifier = composed {
    // Keyed on the connection id, so a card reused for another connection starts unfocused.
    // hasFocus is also true when a child holds focus, so the border shows while focus is anywhere
    // inside the card.
    var focused by remember(connection.id) { mutableStateOf(false) }
    onFocusChanged { focused = it.hasFocus }
        .border(3.dp, if (focused) MaterialTheme.colorScheme.onSurface else Color.Transparent, shape)
        .semantics { this.selected = selected }
}
