/*
 * Callback that stores the given playback item in actionItem, replacing any earlier value.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.PlaybackItem

internal class CatalogScreenActionItem(
    private val actionItem: MutableState<PlaybackItem?>
) : (PlaybackItem) -> Unit {
    override fun invoke(item: PlaybackItem) {
        actionItem.value = item
    }
}
