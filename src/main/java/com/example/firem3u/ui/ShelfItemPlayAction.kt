/*
 * Runs when an item on a home shelf is played. It saves the shelf id, the item's key and the
 * item's position, then hands the item to the play callback.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.PlaybackItem

internal class ShelfItemPlayAction(
    private val shelf: HomeShelf,
    private val onPlay: (PlaybackItem) -> Unit,
    private val homeShelfIdState: MutableState<String?>,
    private val homeItemKeyState: MutableState<String?>,
    private val homeItemIndexState: MutableState<Int>,
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        homeShelfIdState.value = shelf.id
        homeItemKeyState.value = item.personalizationKey()
        // An item not found in the shelf list gives -1 from indexOf, which is raised to 0, so the
        // stored index is never negative.
        homeItemIndexState.value = shelf.items.indexOf(item).coerceAtLeast(0)
        onPlay(item)
    }
}
