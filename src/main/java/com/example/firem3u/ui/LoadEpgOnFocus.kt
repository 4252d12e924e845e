package com.example.firem3u.ui

import com.example.firem3u.model.PlaybackItem

private class LoadEpgOnFocus(
    private val displayItem: PlaybackItem,
    private val onLoadEpg: ((PlaybackItem) -> Unit)?,
    private val item: PlaybackItem,
) : (Boolean) -> Unit {
    /**
     * Losing focus or a null callback does nothing; liveness comes from displayItem, but the
     * request carries item.
     */
    override fun invoke(focused: Boolean) {
        // Programme guide data is only fetched for live channels once they gain focus.
        if (focused && displayItem.isLive) {
            onLoadEpg?.invoke(item)
        }
    }
}
