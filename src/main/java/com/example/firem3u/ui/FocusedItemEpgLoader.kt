/*
 * Serves as a focus callback: gaining focus reports the item and, if its epg is null, requests
 * loading through the optional onLoadEpg. Losing focus does nothing.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private class FocusedItemEpgLoader(
    private val onFocusedItem: (PlaybackItem) -> Unit,
    private val item: PlaybackItem,
    private val onLoadEpg: ((PlaybackItem) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            onFocusedItem(item)
            if (item.epg == null) onLoadEpg?.invoke(item)
        }
    }
}
