/*
 * Supplies the catalog LazyColumn content as a function object. Each call reads the current item
 * list and emits one StreamRow per item, combining loaded EPG data, favorite status and a schedule
 * status line. A row gaining focus can ask for its EPG, and choosing an action stores the item in
 * actionItemState for the caller to handle.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.EpgNowNext
import com.example.firem3u.model.PlaybackItem

/**
 * Row builder for the catalog list; it reads the current itemsState value every time it runs.
 */
internal class CatalogListContent(
    private val itemsState: MutableState<List<PlaybackItem>>,
    private val epgByItemId: Map<String, EpgNowNext>,
    private val favoriteKeys: Set<String>,
    private val epgLoadingItemIds: Set<String>,
    private val epgRequestedItemIds: Set<String>,
    private val onToggleFavorite: (PlaybackItem) -> Unit,
    private val onLoadEpg: (PlaybackItem) -> Unit,
    private val actionItemState: MutableState<PlaybackItem?>,
    private val onPlay: (PlaybackItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read once per call, so the count, keys and row lambdas all index into the same list,
        // even if the state changes later.
        val items = itemsState.value
        // Keys are item ids, so a row's state follows its item when the list reorders; ids must be
        // unique.
        scope.items(
            count = items.size,
            key = { index -> items[index].id },
            contentType = { null },
        ) { index ->
            val item = items[index]
            // An entry loaded into the map takes the place of whatever EPG the item carries.
            val epg = epgByItemId[item.id]
            // Rows show the loaded EPG data when it is available.
            val displayItem = epg?.let { item.copy(epg = it) } ?: item
            // Favorite status and every callback use the original item, not the copy with EPG.
            StreamRow(
                item = displayItem,
                isFavorite = favoriteKey(item) in favoriteKeys,
                status = displayItem.takeIf { it.isLive && it.epg == null }?.let {
                    // Only live items without EPG get a status. An id still loading shows the
                    // loading text, and an id requested but no longer loading shows that no data
                    // exists. Any other id shows null. This matches loadLiveEpg, which leaves a
                    // failed item requested but not loading.
                    when (it.id in epgLoadingItemIds) {
                        true -> "Loading schedule…"
                        else -> item.id.takeIf { it in epgRequestedItemIds }?.let { "No schedule data available" }
                    }
                },
                onToggleFavorite = { onToggleFavorite(item) },
                onLoadEpg = { focused: Boolean ->
                    if (focused && displayItem.isLive && displayItem.epg == null) onLoadEpg(item)
                },
                onActionSelected = { actionItemState.value = item },
                onPlay = { onPlay(item) },
            )
        }
    }
}
