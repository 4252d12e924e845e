/*
 * Fills a lazy grid with one compact tile per playback item, reading the list from itemsState once
 * per invocation. Each tile is keyed by favoriteKey so it keeps its identity when the list changes
 * order. Its star state is checked against favoriteKeys, and clicks go to the play and favorite
 * callbacks. A long press stores the item in actionItemState.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.PlaybackItem

internal class PlaybackGridContent(
    private val itemsState: MutableState<List<PlaybackItem>>,
    private val favoriteKeys: Set<String>,
    private val onToggleFavorite: (PlaybackItem) -> Unit,
    private val onPlay: (PlaybackItem) -> Unit,
    private val actionItemState: MutableState<PlaybackItem?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        val items = itemsState.value
        scope.items(
            count = items.size,
            key = { index -> favoriteKey(items[index]) },
            contentType = { null },
        ) { index ->
            val item = items[index]
            CompactPlaybackTile(
                item = item,
                isFavorite = favoriteKeys.contains(favoriteKey(item)),
                onToggleFavorite = { onToggleFavorite(item) },
                onPlay = { onPlay(item) },
                onLongPress = { actionItemState.value = item },
            )
        }
    }
}
