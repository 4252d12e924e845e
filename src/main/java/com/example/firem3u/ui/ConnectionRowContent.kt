/*
 * Fills a lazy row with one connection card per connection and marks the card whose id equals the
 * selected id. Each card gets a fixed width and height and a click action that passes that
 * connection's id to the selection callback.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.firem3u.model.IptvConnection

internal class ConnectionRowContent(
    private val connections: List<IptvConnection>,
    private val selectedConnectionId: String,
    private val providerCardWidth: Dp,
    private val onSelectConnection: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRowScope: LazyListScope) {
        // With a null key, each card is keyed by its position, and the constant null content type
        // puts every card in one type.
        lazyRowScope.items(
            count = connections.size,
            key = null,
            contentType = { null },
        ) { index ->
            val connection = connections[index]
            // More than one card is marked selected if several connections share the selected id.
            val selected = connection.id == selectedConnectionId
            val cardModifier = Modifier.width(providerCardWidth).height(HOME_PROVIDER_CARD_HEIGHT)
            // The action is rebuilt only when the callback or the connection changes; otherwise
            // later recompositions reuse the same object.
            val lambda: () -> Unit = remember(onSelectConnection, connection) {
                ConnectionSelectAction(onSelectConnection, connection)
            }
            ConnectionCard(
                connection = connection,
                selected = selected,
                modifier = cardModifier,
                onClick = lambda,
            )
        }
    }
}
