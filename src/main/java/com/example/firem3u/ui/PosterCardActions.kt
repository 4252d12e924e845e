/*
 * Turns item-level callbacks into the focus and no-argument lambdas that PosterCard takes, plus
 * the D-pad test that opens details from a row's right edge. With 5 columns, a key-down Right on
 * index 4 or 9 matches, as does the last index of a short final row. The test never matches while
 * details are already open.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

/** Right on the last poster of a row (or the last poster) opens the details panel; true when handled. */
internal fun dpadPosterAction(
    isDown: Boolean,
    key: Key,
    index: Int,
    columns: Int,
    itemCount: Int,
    detailsOpen: MutableState<Boolean>,
): Boolean = isDown && key == Key.DirectionRight && !detailsOpen.value &&
    (index % columns.coerceAtLeast(1) == columns - 1 || index == itemCount - 1)

/** PosterCard's onFocus: a focused poster becomes the focused item and remembers its key. */
internal fun focusPoster(item: PlaybackItem, onFocusedItem: (PlaybackItem) -> Unit, dpadFocusedPoster: MutableState<String?>): (Boolean) -> Unit =
    { focused ->
        if (focused) {
            // The key is stored before onFocusedItem runs, so a callback that reads
            // dpadFocusedPoster already sees this poster.
            dpadFocusedPoster.value = item.personalizationKey()
            onFocusedItem(item)
        }
    }

/**
 * The focused item is set before the panel opens, so the panel shows this poster rather than
 * whichever item was focused before.
 */
internal fun openDetails(onFocusedItem: (PlaybackItem) -> Unit, item: PlaybackItem, detailsOpen: MutableState<Boolean>): () -> Unit =
    { onFocusedItem(item); detailsOpen.value = true }

internal fun toggleFavoriteFor(onToggleFavorite: (PlaybackItem) -> Unit, item: PlaybackItem): () -> Unit = { onToggleFavorite(item) }

internal fun openPlay(onPlay: (PlaybackItem) -> Unit, item: PlaybackItem): () -> Unit = { onPlay(item) }

internal fun openMore(onMore: (PlaybackItem) -> Unit, item: PlaybackItem): () -> Unit = { onMore(item) }
