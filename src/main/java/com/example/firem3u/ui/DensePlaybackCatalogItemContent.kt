/*
 * Renders one compact poster per cell of a dense catalog grid and connects it to focus records
 * held in shared mutable states. The item matching restoreItemKey gets the restore focus requester
 * and sets restoreAttached once laid out. The cell at index 0 gets the first-content requester and
 * records which category and item pair is laid out and focused. D-pad presses go first to
 * dpadPosterAction, and a handled press opens details.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag

import com.example.firem3u.data.favoriteKey
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

/**
 * Serves as the grid's item content lambda: the grid calls invoke with its item scope and a cell
 * index, which must be valid for items. D-pad navigation counts allItems instead.
 */
internal class DensePlaybackCatalogItemContent(
    private val items: List<PlaybackItem>,
    private val selectedCategory: String?,
    private val restoreItemKey: String?,
    private val favoriteKeys: Set<String>,
    private val restoreFocus: FocusRequester,
    private val firstContentFocus: FocusRequester,
    private val restoreAttached: MutableState<Boolean>,
    private val firstContentAttachedKey: MutableState<Pair<String?, String>?>,
    private val firstContentFocusedKey: MutableState<Pair<String?, String>?>,
    private val posterColumns: Int,
    private val allItems: List<PlaybackItem>,
    private val detailsOpen: MutableState<Boolean>,
    private val onFocusedItem: (PlaybackItem) -> Unit,
    private val dpadFocusedPoster: MutableState<String?>,
    private val onToggleFavorite: (PlaybackItem) -> Unit,
    private val onPlay: (PlaybackItem) -> Unit,
    private val onMore: (PlaybackItem) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val itemKey = favoriteKey(item)
        // Pairing the category with the item key keeps the records for one item in two categories
        // apart, so ("Movies", k) never equals (null, k).
        val targetKey = selectedCategory to itemKey
        scope.run {
            // The flag is reset when this effect leaves composition, whether the cell is removed
            // or stops matching the restore key.
            if (itemKey == restoreItemKey) {
                DisposableEffect(itemKey) {
                    onDispose { restoreAttached.value = false }
                }
            }
            if (index == 0) {
                DisposableEffect(targetKey) {
                    onDispose {
                        // Each record is cleared only if it still holds this pair, so a newer
                        // first cell that has already stored its own pair keeps it.
                        if (firstContentAttachedKey.value == targetKey) firstContentAttachedKey.value = null
                        if (firstContentFocusedKey.value == targetKey) firstContentFocusedKey.value = null
                    }
                }
            }
            PosterCard(
                item = item,
                isFavorite = itemKey in favoriteKeys,
                modifier = Modifier
                    .testTag("catalog-poster-$index")
                    .then(
                        if (item.personalizationKey() == restoreItemKey) Modifier
                            .focusRequester(restoreFocus)
                            .onGloballyPositioned { restoreAttached.value = true }
                        else Modifier
                    )
                    .then(
                        if (index == 0) {
                            // The attached record is rewritten on every layout pass. The focused
                            // record is set when focus arrives and, when focus leaves, cleared
                            // only if it still names this pair.
                            Modifier
                                .focusRequester(firstContentFocus)
                                .onGloballyPositioned { firstContentAttachedKey.value = targetKey }
                                .onFocusChanged { focus ->
                                    if (focus.isFocused) firstContentFocusedKey.value = targetKey
                                    else if (firstContentFocusedKey.value == targetKey) {
                                        firstContentFocusedKey.value = null
                                    }
                                }
                        } else Modifier
                    )
                    .onPreviewKeyEvent {
                        // dpadPosterAction also receives the detailsOpen state. A true result
                        // consumes the key event and sets detailsOpen to true, otherwise the event
                        // passes on to the card.
                        dpadPosterAction(
                            isDown = it.type == KeyEventType.KeyDown,
                            key = it.key,
                            index = index,
                            columns = posterColumns,
                            itemCount = allItems.size,
                            detailsOpen = detailsOpen
                        ).also { handled -> if (handled) detailsOpen.value = true }
                    },
                compact = true,
                selected = false,
                onFocus = focusPoster(item, onFocusedItem, dpadFocusedPoster),
                onDetails = openDetails(onFocusedItem, item, detailsOpen),
                onFavorite = toggleFavoriteFor(onToggleFavorite, item),
                onPlay = openPlay(onPlay, item),
                onMore = openMore(onMore, item)
            )
        }
    }
}
