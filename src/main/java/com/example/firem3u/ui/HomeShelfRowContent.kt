/*
 * Feeds one home shelf into a lazy list: each of the first eight playback items becomes a
 * HomeMediaCard, with a subtitle picked from its live flag, watch progress, release year or
 * series. The object is itself the LazyListScope builder, so it is passed wherever a list content
 * lambda is expected. It shares two state holders with its caller: attachedKey names the card that
 * currently carries the restore focus requester, and restored turns true once that card actually
 * takes focus, so the caller can wait for attachment before it requests focus.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchProgress

/**
 * Renders at most eight items of a shelf. Only the card whose key matches restoreAnchor gets the
 * focus requester and reports its attachment.
 */
internal class HomeShelfRowContent(
    private val shelfItems: List<PlaybackItem>,
    private val progressByKey: Map<String, WatchProgress>,
    private val restoreAnchor: HomeShelfAnchor?,
    private val restoreFocus: FocusRequester,
    private val tagPrefix: String,
    private val visibleWidth: Dp,
    private val cardHeight: Dp,
    private val attachedKey: MutableState<String?>,
    private val restored: MutableState<Boolean>,
    private val onPlay: (PlaybackItem) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Keys follow the item, not its position, so the lazy list keeps each card's state when
        // the shelf reorders.
        scope.itemsIndexed(
            items = shelfItems.take(8),
            key = { _, item -> item.personalizationKey() },
        ) { index, item ->
            val progress = progressByKey[item.personalizationKey()]
            val itemKey = item.personalizationKey()
            // A null anchor matches no card, so then no card carries the requester.
            val isRestoreTarget = restoreAnchor?.itemKey == itemKey
            if (isRestoreTarget) {
                // On dispose, the key is cleared only if it still names this card, so a newer
                // attachment set by another card survives.
                DisposableEffect(itemKey) {
                    onDispose {
                        if (attachedKey.value == itemKey) attachedKey.value = null
                    }
                }
            }
            // Order matters: live beats completed, and resume needs at least 10000 ms. For
            // example, 9999 ms falls through to the year or type label.
            val subtitle = when {
                item.isLive -> "Watch live"
                progress?.completed == true -> "Watch again"
                progress != null && progress.positionMs >= 10000L -> "Resume ${formatDuration(progress.positionMs)}"
                item.releaseYear != null -> item.releaseYear.toString()
                item.seriesId != null -> "Episode"
                else -> "Movie"
            }
            // Only the card being restored requests focus and reports its attachment.
            val modifier = if (isRestoreTarget) {
                // onGloballyPositioned runs after every layout pass, so attachedKey is written
                // again each time the card is placed, not only once.
                Modifier
                    .focusRequester(restoreFocus)
                    .onFocusChanged { if (it.isFocused) restored.value = true }
                    .onGloballyPositioned { attachedKey.value = itemKey }
            } else {
                Modifier
            }
            // The test tag uses the position, so tags shift whenever the order changes.
            HomeMediaCard(
                item,
                subtitle,
                { onPlay(item) },
                visibleWidth,
                cardHeight,
                "$tagPrefix-item-$index",
                progress,
                modifier,
            )
        }
    }
}
